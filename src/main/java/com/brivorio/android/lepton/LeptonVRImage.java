package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A textured panel or 360 image shown in VR around the camera. A panel ("hud" or "menu") is a
 * rectangle width x height (model units) at distance from the head in the direction theta (degrees
 * to the right) and phi (degrees up), facing the head; a "360" image is an equirectangular image on
 * a sphere of radius distance around the head, seen from inside. The images are drawn per eye by
 * renderImages; a click along a ray (VR_Controller) on a menu's sensor hands the sensor's index to
 * Bluetooth.handleMenuItem.
 */
public class LeptonVRImage {

	private static String TAG = "Lepton";

	public static boolean IGNORE_CALLS = false;
	/** Head yaw that images with followTheta turn with, in degrees. */
	public static float currentDialogTheta = 0;
	public static float menuInitialCameraDist = 0;
	/** The images shown, in creation order. */
	public static Vector<LeptonVRImage> images = new Vector<LeptonVRImage>();

	public boolean VRDialog, followTheta, active, depthMask, deleted;
	public float alpha = 1;
	public Hashtable<String, Sensor> sensors;
	// 360 images
	public boolean useDV, inner;
	public float texLeft, texTop, texW = 1, texH = 1;
	public float onPOT_X, onPOT_Y, onPOT_W = 1, onPOT_H = 1;
	public float ER_X, ER_Y, ER_W, ER_H;
	public float pixelWidth;

	public String id;
	public LeptonMaterial material;
	public float width, height, theta, phi, distance;
	public boolean visible, spherical;
	public int vertexCount;
	private FloatBuffer vertices;

	private static float[] modelView = new float[16], mvp = new float[16], inv = new float[16];
	private static float[] p = new float[3], q = new float[3];
	private static int frames;
	private static double fpsTime;
	private static LeptonVRImage downloadDialog;

	/** A clickable area (u0, v0)-(u1, v1) of an image. */
	public static class Sensor {
		public LeptonVRImage image;
		public String id;
		public float u0, v0, u1, v1;

		public Sensor(LeptonVRImage image, String id, float u0, float v0, float u1, float v1) {
			this.image = image;
			this.id = id;
			this.u0 = u0;
			this.v0 = v0;
			this.u1 = u1;
			this.v1 = v1;
		}
	}

	/**
	 * a: [1] type hud, menu or 360, [2] id, [3] material (of the model, or a new one of the image's
	 * own), [4] width, [5] height, [6] parent, [7] theta, [8] phi, [9] distance, ... [18] visible. An
	 * image with the same id is replaced.
	 */
	public static LeptonVRImage createVRImage(String[] a) {
		LeptonVRImage image = new LeptonVRImage();
		image.id = a[2];
		image.spherical = a[1].equals("360");
		image.width = number(a[4], 0);
		image.height = number(a[5], 0);
		image.theta = number(a[7], 0);
		image.phi = number(a[8], 0);
		image.distance = number(a[9], 0);
		image.visible = a.length < 19 || !a[18].equals("false");
		if (Lepton.MODEL != null) image.material = Lepton.MODEL.materialsByName.get(a[3]);
		if (image.material == null) image.material = new LeptonMaterial(a[3], image);
		float[] mesh;
		if (image.spherical) {
			image.inner = true;
			LeptonTexture texture = image.material.texture;
			if (texture != null && texture.width > 0) image.pixelWidth = 1f / texture.width;
			mesh = new EquiRectMesh(image).mesh;
			image.vertexCount = EquiRectMesh.vcnt;
		} else {
			// two triangles; v runs down the bitmap, as the sensors count it
			float x = image.width / 2, y = image.height / 2;
			mesh = new float[] { -x, -y, 0, 0, 1, 0, 0, 1,  x, -y, 0, 1, 1, 0, 0, 1,  x, y, 0, 1, 0, 0, 0, 1,
				-x, -y, 0, 0, 1, 0, 0, 1,  x, y, 0, 1, 0, 0, 0, 1,  -x, y, 0, 0, 0, 0, 0, 1 };
			image.vertexCount = 6;
		}
		image.vertices = ByteBuffer.allocateDirect(image.vertexCount * 32).order(ByteOrder.nativeOrder()).asFloatBuffer();
		image.vertices.put(mesh, 0, image.vertexCount * 8);
		synchronized (images) {
			remove(image.id);
			images.add(image);
		}
		Log.w(TAG, "VR image " + a[1] + " " + image.id + ": " + image.vertexCount + " vertices");
		return image;
	}

	/** a[1]: the id of the image to delete. */
	public static void deleteVRImage(String[] a) {
		synchronized (images) {
			remove(a[1]);
		}
	}

	private static void remove(String id) {
		for (int i = images.size() - 1; i >= 0; i--) {
			if (images.get(i).id.equals(id)) images.remove(i).deleted = true;
		}
	}

	public static void deleteAllVRImages() {
		synchronized (images) {
			for (LeptonVRImage image : images) image.deleted = true;
			images.clear();
		}
	}

	/** a: [1] id, [2] theta, [3] phi, [4] distance; "undefined" keeps a value. */
	public static void setVRImagePosition(String[] a) {
		for (LeptonVRImage image : images.toArray(new LeptonVRImage[0])) {
			if (!image.id.equals(a[1])) continue;
			image.theta = number(a[2], image.theta);
			image.phi = number(a[3], image.phi);
			image.distance = number(a[4], image.distance);
		}
	}

	private static float number(String s, float undefined) {
		return s.equals("undefined") ? undefined : Float.parseFloat(s);
	}

	/**
	 * Draws the dialogs (dialogsOnly, projection set by LeptonVRDialog.renderVRDialog) or the other
	 * images of the current eye. The first eye of a frame also reads the controller and keeps the
	 * frame count, the download dialog and the connection menu.
	 */
	public static void renderImages(boolean dialogsOnly) {
		if (!dialogsOnly) {
			if (VR.stereoPass <= 0) newFrame();
			if (Lepton.OCULUS_DEVICE && VR.stereoPass >= 0) OculusQuestJNI.loadPerspective(VR.stereoPass, Lepton.PROJECTION_MATRIX, 0.1f, 10000.0f);
			else if (StereoRenderer.eye != null) System.arraycopy(StereoRenderer.eye.getPerspective(0.1f, 10000.0f), 0, Lepton.PROJECTION_MATRIX, 0, 16);
		}
		LeptonVRImage[] shown = images.toArray(new LeptonVRImage[0]);
		Shaders.useProgram(Shaders.MAIN_SHADER);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
		LeptonRenderer.currentVBO = -1;
		for (LeptonVRImage image : shown) {
			if (image.VRDialog == dialogsOnly && image.visible) image.render();
		}
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);
	}

	private static void newFrame() {
		VR_Controller.update();
		float[] v = VR.EYE_TRANSFORM_MATRIX;
		currentDialogTheta = (float) Math.toDegrees(Math.atan2(-v[2], v[10]));
		if (Bluetooth.SHOW_INIT_MENU) {
			Bluetooth.SHOW_INIT_MENU = false;
			Bluetooth.connectionMenu();
		}
		frames++;
		if (LeptonRenderer.FRAME_START_TIME - fpsTime >= 1) {
			if (Lepton.SHOW_FPS) LeptonVRDialog.showFPS(frames);
			frames = 0;
			fpsTime = LeptonRenderer.FRAME_START_TIME;
		}
		// an update in VR shows its progress (TerminalError.showProgress) on a dialog
		if (LeptonRenderer.WAITING_FOR_UPDATE_VR) {
			if (LeptonVRDialog.dialog == null && ContentManagerQS.DOWNLOAD_MESSAGE != null)
				downloadDialog = LeptonVRDialog.createVRDialog(0, 0, 0, 1, 1, 1, ContentManagerQS.DOWNLOAD_MESSAGE, "Arial", 32);
		} else if (downloadDialog != null) {
			if (LeptonVRDialog.dialog == downloadDialog) LeptonVRDialog.dismissVRDialog();
			downloadDialog = null;
		}
	}

	private void render() {
		transform(modelView);
		MatrUtil.multiply(mvp, Lepton.PROJECTION_MATRIX, modelView);
		Uniforms.setUniformMatrix4x4(0, mvp);
		Uniforms.setUniformMatrix4x4(1, modelView);
		material.setMaterialProperties(alpha, null);
		GLES20.glDepthMask(depthMask);
		vertices.position(0);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, vertices);
		vertices.position(3);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, vertices);
		vertices.position(5);
		GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, vertices);
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertexCount);
	}

	/** m = the image's model-view matrix for the current eye. */
	private void transform(float[] m) {
		System.arraycopy(VR.EYE_TRANSFORM_MATRIX, 0, m, 0, 16);
		MatrUtil.rotateYApply(m, -(theta + (followTheta ? currentDialogTheta : 0)));
		MatrUtil.rotateXApply(m, phi);
		if (spherical) MatrUtil.scaleApply(m, distance, distance, distance);
		else MatrUtil.translateApply(m, 0, 0, -distance);
	}

	/**
	 * A click along the ray from origin in direction dir, in the current eye's space: the nearest
	 * sensor of an active image that the ray meets hands its index to Bluetooth.handleMenuItem.
	 */
	public static void click(float[] origin, float[] dir) {
		Sensor hit = null;
		float nearest = Float.MAX_VALUE;
		for (LeptonVRImage image : images.toArray(new LeptonVRImage[0])) {
			if (!image.active || !image.visible || image.sensors == null) continue;
			image.transform(modelView);
			MatrUtil.inverse(inv, modelView);
			MatrUtil.multiplyByVec3XYZ(p, inv, origin[0], origin[1], origin[2]);
			MatrUtil.multiplyByVec3XYZ(q, inv, origin[0] + dir[0], origin[1] + dir[1], origin[2] + dir[2]);
			float t = q[2] == p[2] ? -1 : p[2] / (p[2] - q[2]);
			if (t <= 0 || t >= nearest) continue;
			float u = (p[0] + t * (q[0] - p[0])) / image.width + 0.5f;
			float v = 0.5f - (p[1] + t * (q[1] - p[1])) / image.height;
			for (Sensor s : image.sensors.values()) {
				if (u >= s.u0 && u <= s.u1 && v >= s.v0 && v <= s.v1) {
					hit = s;
					nearest = t;
				}
			}
		}
		if (hit == null) return;
		Log.w(TAG, "VR click on " + hit.image.id + " item " + hit.id);
		Bluetooth.handleMenuItem(Integer.parseInt(hit.id));
	}

	/** The image's picture: the next frame uploads it to its material's texture. */
	public void setVRImageBitmap(Bitmap bitmap) {
		material.texture.setBitmap(bitmap);
	}
}
