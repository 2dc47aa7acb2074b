/*
 * Connects the activity's lifecycle and surface callbacks to native VR code, and runs the render
 * loop on its own thread. create starts the thread, which waits for a surface and initializes the
 * native side. Then, each frame, it prepares, pulls all pose matrices into the shared transforms
 * array, feeds head angles and controller state to the app, renders and submits. The static
 * helpers read projection, eye and controller data from that same array, so they see the latest
 * getTransforms values. destroy ends the loop, and the thread then calls the native onDestroy.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Surface;

// Java side of the JNI interface to the native Oculus Quest code.

public class OculusQuestJNI implements Runnable {

	private static String TAG = "Lepton";

	public static float xLeft, yLeft, zLeft;
	public static int controllerNo = 0;	// left/right conroller No
	public static float dxRight, dyRight, dzRight;
	public static int framebufferWidth, framebufferHeight;
	private Thread thread;
	private Activity activity;
	/**
	 * Set by surface callbacks on another thread and polled by the render loop.
	 */
	private volatile boolean surfaceAvailable = false;

	static int n;

	private static boolean resumed = true;
	private static boolean surfaceChanged = false;
	/**
	 * When true, the loop exits once the surface is gone, and surfaceChanged starts the thread.
	 */
	private static boolean THREAD_START_ON_RESUME = false;
	
	// transformation matrixes
	private static float[] transforms = new float[89];
		
	private static float[] controllerTransform = new float[16];
	private static float[] eulerAngles = new float[16];
	private static float[] directionOfView = new float[3];
	
	public static float[] xOrig = new float[2];
	public static float[] yOrig = new float[2];
	public static float[] zOrig = new float[2];
	
	private static int adjustmentSet;
	
	/**
	 * Set by destroy from another thread; it ends both the surface wait and the render loop.
	 */
	private static volatile boolean destroyed=false;
	/**
	 * 0 means the pair is not held and a positive value is when holding began. -1 means a restart
	 * already fired, and it stays -1 until release.
	 */
	private static double A_B_time;
	/**
	 * Indices 0-3 map to controller fields, 4 picks the controller number, and 5 and 6 are the
	 * restart pair.
	 */
	private static boolean[] buttons = new boolean[7];
	
	public OculusQuestJNI(Activity activity) {
		this.activity = activity;
	}

	public void create() {
		Lepton.SHADOW_ENABLED = false;
		Lepton.REFLECTION_ENABLED = false;
		onCreate(activity);
		// Cleared before the thread starts, so an earlier destroy does not end the new loop at
		// once.
		destroyed = false;
		thread = new Thread(this);
		thread.start();
	}

	@Override
	public void run() {
	
		// wait until surface is created
		while (!surfaceAvailable && !destroyed) {
			try {
				Thread.sleep(100);
			} catch (Exception e) { }
		}

		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// INIT RENDERING SYSTEM
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *

		appThreadInit();

		// The sizes are read once after init and later set the viewport in renderStatic.
		framebufferWidth = getFramebufferWidth();
		framebufferHeight = getFramebufferHeight();
		
		Log.w(TAG, "***** Oculus Quest rendering thread started");
		Log.w(TAG, "***** Framebuffer size: " + framebufferWidth + "x"
				+ framebufferHeight);
		
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
		// RENDERING LOOP
		// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	
		while( !destroyed ) {

			if (surfaceAvailable) {

				appThreadPrepare();
				
				// As read here, each eye has 32 floats (projection, then eye transform), with eye
				// 0 at 0 and eye 1 at 32. The controller matrix is at 64, the quaternion at 80,
				// the position at 84..86 and touch x, y at 87 and 88.
				getTransforms(transforms);
				
				// Euler angles come from the 4x4 matrix at offset 16 of transforms and go into
				// eulerAngles.
				MatrUtil.rotationMatrixToEulerAngles(transforms, eulerAngles, 16);
				
				// The first two angles, with the second negated, set the gradient.
				Gradient.setAngles(eulerAngles[0], -eulerAngles[1]);
				
				getButtonsState(buttons);
				// Must follow getTransforms and getButtonsState, because it copies from both
				// arrays.
				updateController(VR_Controller.controller);
				
				appThreadRender();
				
				appThreadSubmit();
				
			} 
			else {

				// the thread is started again when the surface changes
				if (THREAD_START_ON_RESUME)
					break;
				// wait for the surface
				try {
					Thread.sleep(50);
				} catch (Exception e) {
				}
				
			}
			
		}

		Log.w(TAG, "***** Oculus Quest rendering thread ended");

		// onDestroy runs on this thread after the last frame.
		if ( destroyed )
			onDestroy();

	}

	public void pause() {
		resumed = false;
		onPause();
		Log.e(TAG,"vrHeadset off");
		// Tells the UI layer that the headset is off; resume sends the matching on event.
		UI.fireEvent("vrHeadsetOn(false,Daydream)");
	}

	public void resume() {
		resumed = true;
		onResume();
		Log.e(TAG,"vrHeadset on");
		UI.fireEvent("vrHeadsetOn(true,Daydream)");
	}

	public void destroy() {
		resumed = false;
		// The render loop sees this flag and ends.
		destroyed = true;
		LeptonTTS.shutdown();
		Bluetooth.stopScan();
		Bluetooth.disconnect();
	}

	public void surfaceCreated(Surface surface) {
		onSurfaceCreated(surface);
		surfaceAvailable = true;
	}

	public void surfaceChanged(Surface surface) {
		onSurfaceChanged(surface);
		surfaceAvailable = true;
		surfaceChanged = true;
		if (THREAD_START_ON_RESUME)
			thread.start();
	}

	public void surfaceDestroyed(Surface surface) {
		onSurfaceDestroyed(surface);
		// The loop keeps running but only sleeps until a surface returns.
		surfaceAvailable = false;
		Bluetooth.stopScan();
	}

	public void render() {
		Log.w(TAG, "render");
	}

	public static void printMatrix(String name, float[] a, int offset) {
		Log.d(TAG,name);
		Log.d(TAG,a[0+offset]+" "+a[4+offset]+" "+a[8+offset]+" "+a[12+offset]);
		Log.d(TAG,a[1+offset]+" "+a[5+offset]+" "+a[9+offset]+" "+a[13+offset]);
		Log.d(TAG,a[2+offset]+" "+a[6+offset]+" "+a[10+offset]+" "+a[14+offset]);
		Log.d(TAG,a[3+offset]+" "+a[7+offset]+" "+a[11+offset]+" "+a[15+offset]);
		
	}
	
	public static void vibrateController(float userValue) {
		vibrate(userValue);	// native function
		// The flag is set only for a positive strength.
		ControllerModel.VIBRATES = userValue > 0;
	}

	public static void loadPerspective(int eye, float[] projMatrix, float screenDepthNear, float screenDepthFar) {
		
		// The eye's projection starts at eye*32, and its depth entries are then replaced from the
		// given near and far.
		System.arraycopy(transforms, eye * 2 * 4 * 4, projMatrix, 0, 16); // 16 == 4 * 4

		float screenDepth = screenDepthNear - screenDepthFar;
		// Example: near=1, far=100 gives [10]=101/-99≈-1.0202 and [14]=200/-99≈-2.0202.
		projMatrix[10] = (screenDepthNear + screenDepthFar) / screenDepth;
		projMatrix[14] = 2.0f * screenDepthNear * screenDepthFar / screenDepth;
	}

	public static void getControllerPosition(float[] loc) {
		loc[0] = transforms[84];
		loc[1] = transforms[85];
		loc[2] = transforms[86];
	}
	
	public static void getControllerOrientation(float[] matrix) {
		System.arraycopy(transforms, 64, matrix, 0, 16);
	}

	public static void updateController(VR_Controller.GenericController c) {

		c.clickButtonState = buttons[0];
		c.appButtonState = buttons[1];
		c.homeButtonState = buttons[2];
		c.isTouching = buttons[3];
		// buttons[4] true gives controller 0, and false gives 1.
		controllerNo = buttons[4]?0:1;

		System.arraycopy(transforms, 64+16, c.orientationQuaternionOculus, 0, 4);

		c.oculusTouchX = transforms[87];
		c.oculusTouchY = transforms[88];
		
		// holding both buttons for more than 5 seconds restarts the app
		if ( buttons[5] && buttons[6] ) {
			double t = Lepton.getTime();
			if ( A_B_time != -1 ) {
				if ( A_B_time == 0 ) {
					A_B_time = t;
				}
				else if ( t - A_B_time > 5 ) {
					A_B_time = -1;
					hardRestart();
				}
			}
		}
		else {
			A_B_time = 0;
		}

	}
	
	public static native void vibrate(float userValue);
	
	public native long onCreate(Object activity);
	
	public native void appThreadInit();
	public native void appThreadPrepare();
	public native void appThreadRender();
	public native void appThreadSubmit();
	
	public native void onPause();
	public native void onResume();

	public native long onSurfaceCreated(Object surface);
	public native long onSurfaceChanged(Object surface);
	public native long onSurfaceDestroyed(Object surface);
	
	public native void onDestroy();
	
	public native void getTransforms(float[] v);
	public native int getFramebufferWidth();
	public native int getFramebufferHeight();
	public native int getButtonsState(boolean[] v);
	
	
	//rendering from JNI thread
	static double t0 = 0;
	public static void renderStatic(int eye) {
		
		StereoRenderer.VR_HALF_FOV = 90f;
		LeptonRenderer.framebufferWidth = framebufferWidth;
		LeptonRenderer.framebufferHeight = framebufferHeight;
		GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight);
		LeptonRenderer.TOOLBAR_HEIGHT = 0;
		VR.stereoPass = eye;
		
		// load eye transform here:
		System.arraycopy(transforms, eye * 2 * 4 * 4 + 16, VR.EYE_TRANSFORM_MATRIX, 0, 16); // 16 == 4 * 4
		// The translation entries scale by 1000/mm. For example, mm of 1 gives 1000, and with no
		// model loaded the factor is 1000.
		float modelScale = 1000f / (Lepton.MODEL == null ? 1 : Lepton.MODEL.mm);
		VR.EYE_TRANSFORM_MATRIX[12] *= modelScale;
		VR.EYE_TRANSFORM_MATRIX[13] *= modelScale;
		VR.EYE_TRANSFORM_MATRIX[14] *= modelScale;
		
		// Camera tracking runs only in the pass for eye 1.
		if (VR.stereoPass == 1 && UI.TRACK_VR_CAMERA != UI.Tracking_VR_Camera.OFF) {
			StereoRenderer.trackVRCamera();
		}
		
		Lepton.renderer.drawFrame(null);
		t0 = System.nanoTime()/1000;
	}
	
	
	public static void hardRestart() {
		Log.e(TAG,"***** Hard restart the app!");
		// Unloads the model and sets flags so that the Bluetooth and initial menus show again.
		LeptonRenderer.unload3DModel();
		Lepton.BLUETOOTH_ENABLED = true;
		LeptonVRImage.menuInitialCameraDist = 0;
		Bluetooth.SHOW_INIT_MENU = true;
	}
	

}
