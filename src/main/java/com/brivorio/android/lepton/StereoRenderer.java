/*
 * Drives stereo VR rendering through the GVR renderer callbacks. onNewFrame loads shaders when
 * needed and resets the eye counter. onDrawEye copies each eye's view matrix into the shared
 * VR.EYE_TRANSFORM_MATRIX, rescales its translation, and runs the main renderer once per eye. A VR
 * camera position and yaw are kept in static fields, set from script arguments or from the regular
 * camera. getVRModelViewMatrix builds a matrix from them. After the second eye, the head pose can
 * be turned into camera coordinates and sent to the UI as an event.
 */
package com.brivorio.android.lepton;

import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

public class StereoRenderer implements GvrView.StereoRenderer {

	private static String TAG = "LeptonVR";
	public static Eye eye = null;
	private static float[] directionOfView = new float[4];
	private static float[] tempMatr0 = new float[16];
	private float prevTheta = 0;
	private float[] tempMatr = new float[16];
	public static float[] vrCameraCurrentPos = new float[4];
	private static float vrCameraCurrentTheta;
	public static float VR_CAMERA_X;
	public static float VR_CAMERA_Y;
	public static float VR_CAMERA_Z;
	public static float VR_CAMERA_THETA;
	public static float VR_CAMERA_PHI;
	public static float FIRST_VR_CAMERA_Y = Float.NaN;
	private static int frameNo = 0;
	public static float VR_HALF_FOV = 0;
	public static boolean VR_CAMERA_SET;
	public static String VR_CAMERA_PARENT_ID;

	@Override
	public void onNewFrame(HeadTransform headTransform) {		
		frameNo++;
		t0 = Lepton.getTime();
		// Starts at -1 so the first onDrawEye raises it to 0 and the second to 1; tracking in
		// onDrawEye depends on reaching 1.
		VR.stereoPass=-1;
		
		// Shaders load on the GL thread at frame start whenever a surface callback or shutdown has
		// cleared the flag.
		if (!VR.shadersLoaded) {
			Shaders.loadPrograms();
			VR.shadersLoaded = true;
			
			// release Gradient
			Gradient.release();
		}
		
		// A pending swap re-queues the already loaded model, unless the activity defers loading to
		// its second resume.
		if (VR.REQUEST_VR_SWAP_TO && !VR_Activity.LOAD_ON_SECOND_RESUME) {
			LeptonRenderer.MODEL_TO_LOAD = LeptonRenderer.MODEL_LOADED;
			Log.d(TAG, "onNewFrame requests to load "+LeptonRenderer.MODEL_TO_LOAD);
			VR.REQUEST_VR_SWAP_TO = false;
		}
		
		if (Gradient.GRADIENT_360) {
			// The first two Euler angles are converted from radians to degrees, and the second is
			// negated and passed first.
			headTransform.getEulerAngles(angles, 0);
			angles[0]*= (180 / Math.PI);
			angles[1]*= (180 / Math.PI);
			Gradient.setAngles(-angles[1], angles[0]);
		}
		
	}
	/**
	 * Scratch buffer reused every frame so head angles need no allocation.
	 */
	private float[] angles = new float[4];

	@Override
	public void onDrawEye(Eye eye) {
		// The left half-angle of the first eye seen is kept; setVRCamera does nothing until this
		// is nonzero.
		if (VR_HALF_FOV==0) VR_HALF_FOV = eye.getFov().getLeft();
		this.eye = eye;
		VR.stereoPass++;

		float modelScale = Lepton.MODEL==null?1:Lepton.MODEL.mm;
		// we need proper scaling
		
		System.arraycopy(this.eye.getEyeView(), 0, VR.EYE_TRANSFORM_MATRIX, 0, 16);
		// Translation is scaled by 1000/modelScale, e.g. mm=1 gives x1000 and mm=10 gives x100;
		// with no model the scale is 1.
		VR.EYE_TRANSFORM_MATRIX[12]*= 1000 / modelScale;
		VR.EYE_TRANSFORM_MATRIX[13]*= 1000 / modelScale;
		VR.EYE_TRANSFORM_MATRIX[14]*= 1000 / modelScale;
		
		if (Lepton.renderer!=null) {
			// before we render second eye get rid of global objects list
			// which has been released by eye 0
			LeptonRenderer.setGlobalBufferObject(0, true);

			Lepton.renderer.onDrawFrame(null);
		}
		
		// Tracking runs only after the second eye, so it reads that eye's matrix.
		if (VR.stereoPass==1 && UI.TRACK_VR_CAMERA!=UI.Tracking_VR_Camera.OFF) trackVRCamera();
	}

	public double t0; 

	/**
	 * The eye rotation, with translation zeroed, turns the forward vector (0,0,-1) into
	 * directionOfView. Theta is atan2(x,-z) and phi is asin(y), both in degrees. For example,
	 * (0,0,-1) gives theta 0 and phi 0, and (1,0,0) gives theta 90. The position is the eye
	 * translation plus the stored camera offset.
	 */
	public static void trackVRCamera() {
		
		System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, tempMatr0, 0, 16);
		tempMatr0[12] = 0;
		tempMatr0[13] = 0;
		tempMatr0[14] = 0;
		MatrUtil.multiplyByVec3XYZ(directionOfView, tempMatr0, 0,0,-1);
		VR_CAMERA_X = VR.EYE_TRANSFORM_MATRIX[12] + vrCameraCurrentPos[0];
		VR_CAMERA_Y = VR.EYE_TRANSFORM_MATRIX[13] + vrCameraCurrentPos[1];
		VR_CAMERA_Z = VR.EYE_TRANSFORM_MATRIX[14] + vrCameraCurrentPos[2];
		VR_CAMERA_THETA = (float)((float)Math.atan2(directionOfView[0], -directionOfView[2]) / Math.PI * 180);
		VR_CAMERA_PHI = (float)(Math.asin(directionOfView[1]) / Math.PI * 180);

		trackCamera();
		
	}

	/**
	 * Rotation about Y by the stored yaw is applied first, then translation by the negated camera
	 * position.
	 */
	public static void getVRModelViewMatrix(float[] mv) {		
		MatrUtil.loadIdentity(mv);

		MatrUtil.rotateYApply(mv, vrCameraCurrentTheta);
		
		MatrUtil.translateApply(mv, -vrCameraCurrentPos[0], -vrCameraCurrentPos[1], -vrCameraCurrentPos[2]);
	}

	@Override
	public void onFinishFrame(Viewport viewport) {

	}

	@Override
	public void onSurfaceChanged(int width, int height) {
		Log.d(TAG, "StereoRenderer.onSurfaceChanged "+width+"x"+height);
		// Outside VR-only mode, shaders reload when a regular activity exists; otherwise they are
		// marked loaded.
		if (!VR_Activity.VR_ONLY_MODE) {
			if (Lepton.activity!=null) VR.shadersLoaded = false;
			else VR.shadersLoaded = true;
		}
	}

	@Override
	public void onSurfaceCreated(EGLConfig config) {
		Log.d(TAG, "StereoRenderer.onSurfaceCreated ");
        if (!VR_Activity.VR_ONLY_MODE) {
        	// hmmm if Lepton.activity -- non-VR only mode -- re-load shaders
        	if (Lepton.activity!=null) VR.shadersLoaded = false;
        	else VR.shadersLoaded = true;
        }
	}

	@Override
	public void onRendererShutdown() {
		Log.d(TAG, "StereoRenderer.onRendererShutdown");
		eye = null;
		VR.shadersLoaded = false;
	}
	
	/**
	 * In ONCE mode one event fires and tracking then switches OFF; Z and theta are sent negated.
	 */
	public static void trackCamera() {
		if (UI.TRACK_VR_CAMERA==UI.Tracking_VR_Camera.ONCE || UI.TRACK_VR_CAMERA==UI.Tracking_VR_Camera.ON){
			UI.fireEvent("trackVRCamera("+VR_CAMERA_X+","+VR_CAMERA_Y+","+(-VR_CAMERA_Z)+","+(-VR_CAMERA_THETA)+","+VR_CAMERA_PHI+")");
			if (UI.TRACK_VR_CAMERA==UI.Tracking_VR_Camera.ONCE) UI.TRACK_VR_CAMERA = UI.Tracking_VR_Camera.OFF;
		}
	}
	
	//lepton.setVRCameraPosition(args.CAMERA_PARENT_ID, args.CAMERA_X, args.CAMERA_Y, args.CAMERA_Z, args.CAMERA_THETA)
	public static void setVRCameraPosition(String[] args) {
		Log.w(TAG, "****************************************************************************************");
		Log.w(TAG, "***** setVRCameraPosition "+args[1]+" "+args[2]+" "+args[3]+" "+args[4]+" theta="+args[5]);
		Log.w(TAG, "****************************************************************************************");
		// args[1] names the parent; "scene" selects the scene root, and any other name is looked
		// up in the model's objects.
		VR_CAMERA_PARENT_ID = args[1];
		float x, y, z;
		LeptonObject p = VR_CAMERA_PARENT_ID.equals("scene") ? Lepton.SCENE : Lepton.MODEL == null ? null : Lepton.MODEL.objects.get(VR_CAMERA_PARENT_ID);
		if (p==null) { 
			UI.printError("Object "+VR_CAMERA_PARENT_ID+" not found for lepton.setVRCameraPosition");
			return;
		}
		// "undefined" means 0 for coordinates and leaves theta unchanged; a parse failure reports
		// an error and returns before the position changes.
		try {
			x = args[2].equals("undefined") ? 0 : Float.parseFloat(args[2]);
			y = args[3].equals("undefined") ? 0 : Float.parseFloat(args[3]);
			z = args[4].equals("undefined") ? 0 : Float.parseFloat(args[4]);
			if (!args[5].equals("undefined")) vrCameraCurrentTheta = Float.parseFloat(args[5]);
		} catch (Exception ex) {
			UI.printError("Invalid argument of lepton.setVRCameraPosition");
			return;
		}
		// On Oculus only the first y received is remembered.
		if (Lepton.OCULUS_DEVICE && Float.isNaN(FIRST_VR_CAMERA_Y)) FIRST_VR_CAMERA_Y = y; 
		
		// The parent's world transform maps the origin to its world centre, and the given offset
		// is added to that centre.
		p.recalcWorldTransform(tempMatr0);
		float[] center = new float[4];
		MatrUtil.multiplyByVec3XYZ(center, tempMatr0, 0, 0, 0);

		vrCameraCurrentPos[0] = x + center[0];
		vrCameraCurrentPos[1] = y + center[1];
		vrCameraCurrentPos[2] = z + center[2];
		
		Log.w(TAG,"***** setVRCameraPosition center "+center[0]+" "+center[1]+" "+center[2]);
		
		Log.w(TAG, "***************************************************************************************");
		// Outside product tour mode, the current head offset is compensated. Elsewhere it is
		// subtracted, so that trackVRCamera adding it back lands on the requested point. On Oculus
		// the horizontal offset goes through adjustVRCameraXZ instead.
		if (!VR.PRODUCT_TOUR_MODE) {
			if (!Lepton.OCULUS_DEVICE) {
				vrCameraCurrentPos[0]-= VR.EYE_TRANSFORM_MATRIX[12];
				vrCameraCurrentPos[1]-= VR.EYE_TRANSFORM_MATRIX[13];
				vrCameraCurrentPos[2]-= VR.EYE_TRANSFORM_MATRIX[14];
			} else 
				// Oculus rotates X and Z
				adjustVRCameraXZ(vrCameraCurrentPos);
			
		}
		
		Log.w(TAG,"***** setVRCameraPosition VR_CAMERA_X="+VR_CAMERA_X+" VR_CAMERA_Y="+VR_CAMERA_Y+" VR_CAMERA_Z="+VR_CAMERA_Z);
		Log.w(TAG, "****************************************************************************************");
		Log.w(TAG, "***** setVRCameraPosition pos="+vrCameraCurrentPos[0]+" "+vrCameraCurrentPos[1]+" "+vrCameraCurrentPos[2]);
		Log.w(TAG, "****************************************************************************************");
		
		if (Lepton.VR_CLIENT && Lepton.POINT_LIGHTS_AUTO) PointLights.resetAuto();
		
	}
	
	public static void setVRCamera() {
		if (VR_HALF_FOV==0) return; // halt unitl initialized
		
		LeptonView cameraView = LeptonView.CAMERA;
		// scaledDist is 2*dist*tan(fov/2)/tan(VR_HALF_FOV). For example, dist 10, fov 60 and
		// half-FOV 45 give 11.55. depth is the horizontal part of that distance,
		// cos(phi)*scaledDist, placed along theta from the camera point. With phi 0, the position
		// is (x+11.55·sin theta, y, z+11.55·cos theta).
		float depth = (float)Math.cos(Math.PI*cameraView.phi/180);
		// ummm is it correct without ... * cameraView.aspect?
		float scaledDist = (float)(2 * cameraView.dist * Math.tan(Math.PI*cameraView.fov/180/2)/Math.tan(Math.PI*VR_HALF_FOV/180));
		depth*=scaledDist;
		vrCameraCurrentPos[0] = (float)(cameraView.x + depth * Math.sin(Math.PI * cameraView.theta/180));
		vrCameraCurrentPos[1] = (float)(cameraView.y - scaledDist * Math.sin(Math.PI * cameraView.phi/180));
		vrCameraCurrentPos[2] = (float)(cameraView.z + depth*Math.cos(Math.PI*cameraView.theta/180));
		// Yaw is stored negated to match the rotation applied in getVRModelViewMatrix.
		vrCameraCurrentTheta = - cameraView.theta;
		
		VR_CAMERA_SET = true;
		Log.w(TAG, "********** setVRCamera called " + vrCameraCurrentPos[0] + " " + vrCameraCurrentPos[1] + " " + vrCameraCurrentPos[2]);
	}
	
	/**
	 * The horizontal head offset (x,z) is normalised and rotated by the inverse eye rotation, with
	 * its translation zeroed. Y is then dropped, the result is renormalised, and the original
	 * length is restored. The result is added to pos in X and Z only.
	 */
	public static void adjustVRCameraXZ(float[] pos) {
		float ox = VR.EYE_TRANSFORM_MATRIX[12];
		float oz = VR.EYE_TRANSFORM_MATRIX[14];
		float[] ray = {ox, 0, oz};
		float[] matr = new float[16];
		System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, matr, 0, 16);
		MatrUtil.inverse(tempMatr0, matr);
		System.arraycopy(tempMatr0, 0, matr, 0, 16);
		matr[14] = 0;
		matr[13] = 0;
		matr[12] = 0;
		float len0 = MatrUtil.vec3Length(ray);
		float[] res = new float[3];
		MatrUtil.vec3Normalize(ray, ray);
		MatrUtil.multiplyByVec3(res, matr, ray, 0);
		res[1] = 0;
		MatrUtil.vec3Normalize(ray, res);
		ray[0] *= len0;
		ray[2] *= len0;
		
		pos[0]+=ray[0];
		pos[2]+=ray[2];
		
	}
}
