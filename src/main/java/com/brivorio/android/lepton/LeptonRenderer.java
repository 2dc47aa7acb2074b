package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the loaded model on the GL thread. Each frame loads a requested model, runs the commands
 * queued for the GL thread, computes the view and the world transforms, draws the opaque parts,
 * then the translucent batches back to front. A touch on the view is answered by a hotspot pass on
 * the next frame: every object drawn in its own colour, the touched pixel read back and the page
 * told which object it was.
 */
public class LeptonRenderer implements GLSurfaceView.Renderer, View.OnTouchListener {

	private static String TAG = "Lepton";

	public static boolean CHECK_GL_ERROR = false;
	public static boolean ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = false;
	public static float FADE_ALL_ALPHA = 1;
	public static double FRAME_START_TIME;
	public static float GLOBAL_MIN_Y, GLOBAL_MAX_Y;
	/** Model file to load on the next frame, relative to the content folder. */
	public static volatile String MODEL_TO_LOAD;
	public static String MODEL_LOADED;
	public static volatile boolean MODEL_LOADING;
	/** [2]: share of the floor height below which parts show in the floor reflection. */
	public static float[] REFLECTION_PAR = { 0, 0, 0.2f, 0 };
	public static boolean REFLECTION_PASS, RENDER_DEPTH, RENDER_SHADOW;
	public static float[] TEMP_MATRIX = new float[16];
	public static int TOOLBAR_HEIGHT = 0;
	public static boolean TRACKED_HOTSPOT_Z = false;
	public static boolean VR_EMULATION, VR_EMULATION_ORI;
	public static boolean WAITING_FOR_CONNECTIVITY_VR, WAITING_FOR_UPDATE_VR;
	public static int currentVBO = -1;
	public static int framebufferWidth, framebufferHeight;
	public static int trackCount;
	public static StringBuilder trackedHotspotsList;

	/** A translucent part queued in the opaque pass and drawn after it. */
	public static class AlphaBatch {
		public LeptonObject object;
		public LeptonMaterial mat;
		public int offset, length;
		public float effectiveAlpha;
		public boolean isEHL;
		float z;
	}

	private static ArrayList<AlphaBatch> alphaBatches = new ArrayList<AlphaBatch>();
	private static ArrayList<Runnable> glQueue = new ArrayList<Runnable>();
	private static double pausedUntil = 0;
	private static float[] viewMatrix = new float[16];
	private static float[] lastViewMatrix = new float[16];
	/** Pixel of the last touch, waiting for its hotspot pass; null when none. */
	private static volatile int[] touch;

	/** Runs r on the GL thread at the start of the next frame. */
	public static void runOnGLThread(Runnable r) {
		synchronized (glQueue) {
			glQueue.add(r);
		}
	}

	public static void addAlphaBatch(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha, boolean isEHL, boolean depthOnly, boolean mulAlpha) {
		AlphaBatch ab = new AlphaBatch();
		ab.object = object;
		ab.mat = mat;
		ab.offset = offset;
		ab.length = length;
		ab.effectiveAlpha = effectiveAlpha;
		ab.isEHL = isEHL;
		ab.z = object.worldTransform[14];
		alphaBatches.add(ab);
	}

	/** A fading opaque part is drawn with the translucent ones. */
	public static void addFadingBatch(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha, boolean isEHL, boolean depthOnly, boolean mulAlpha) {
		addAlphaBatch(object, mat, offset, length, effectiveAlpha, isEHL, depthOnly, mulAlpha);
	}

	/** Binds VBO vboIndex with the vertex layout position, uv, normal (32-byte stride). */
	public static void setGlobalBufferObject(int vboIndex, boolean force) {
		if (!force && vboIndex == currentVBO) return;
		currentVBO = vboIndex;
		if (vboIndex < 0 || vboIndex >= LeptonObject.vboID.length) return;
		GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[vboIndex]);
		GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 32, 0);
		GLES20.glEnableVertexAttribArray(0);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 32, 12);
		GLES20.glEnableVertexAttribArray(1);
		GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, 32, 20);
		GLES20.glEnableVertexAttribArray(2);
	}

	public static void checkGLError(String where) {
		int error = GLES20.glGetError();
		if (error != GLES20.GL_NO_ERROR) Log.e(TAG, "GL error " + error + " at " + where);
	}

	/** Drops the model and its GL buffers; runs on the GL thread. */
	public static void unload3DModel() {
		if (Lepton.MODEL == null) return;
		LeptonObject.releaseVBO();
		if (Lepton.MODEL.ehlVector != null) for (EHL ehl : Lepton.MODEL.ehlVector) ehl.release();
		VideoTexture.releaseAll();
		Lepton.MODEL = null;
		Lepton.SCENE = null;
		MODEL_LOADED = null;
	}

	/** Frames keep their last image for the given seconds, or until resume. */
	public static void pause(double seconds) {
		pausedUntil = Lepton.getTime() + seconds;
	}

	public static void resume() {
		pausedUntil = 0;
	}

	/** A tap on the 3D view asks for a hotspot pass at its pixel. */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP) touch = new int[] { (int) event.getX(), (int) event.getY() };
		return true;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		String extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS);
		if (extensions == null) extensions = "";
		Lepton.ETC_SUPPORTED = extensions.contains("GL_OES_compressed_ETC1_RGB8_texture");
		Lepton.USE_ETC_COMPRESSION = Lepton.ETC_SUPPORTED;
		Lepton.USE_ASTC_COMPRESSION = extensions.contains("GL_KHR_texture_compression_astc_ldr");
		Lepton.USE_COMPRESSED_TEXTURES = Lepton.USE_ETC_COMPRESSION || Lepton.USE_ASTC_COMPRESSION;
		Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;

		Shaders.setPreprocessorVariable("FILTERS", 0);
		Shaders.setPreprocessorVariable("DUDV", 0);
		Shaders.setPreprocessorVariable("GRADIENT", Gradient.IS_SET ? 1 : 0);
		Shaders.setPreprocessorVariable("FOG", Fog.FOG_ENABLED ? 1 : 0);
		Shaders.setPreprocessorVariable("ISLIT", LeptonMaterial.SCENE_UNLIT ? 0 : 1);
		Shaders.setPreprocessorVariable("REFLECTED_LIGHTMAP", 1);
		Shaders.setPreprocessorVariable("USE_ISLIT_UNIFORM", Lepton.USE_ISLIT_UNIFORM ? 1 : 0);
		Shaders.setPreprocessorVariable("DIFFUSE_IN_LIGHTMAP", Lepton.DIFFUSE_IN_LIGHTMAP ? 1 : 0);
		Shaders.setPreprocessorVariable("NORMALIZE_NORMALS", 1);
		Shaders.setPreprocessorVariable("ACCU_MEASURE", 0);
		Shaders.loadPrograms();
		Uniforms.init();
		Shaders.useProgram(Shaders.MAIN_SHADER);
		VR.shadersLoaded = true;
		currentVBO = -1;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		GLES20.glViewport(0, 0, width, height);
		framebufferWidth = width;
		framebufferHeight = height;
		Lepton.canvasWidth = width;
		Lepton.canvasHeight = height;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		drawFrame(gl);
	}

	public void drawFrame(GL10 gl) {
		// a Quest's GL context is made by its runtime on the render thread, with no surface callback
		if (Lepton.OCULUS_DEVICE && !VR.shadersLoaded) onSurfaceCreated(gl, null);
		FRAME_START_TIME = Lepton.getTime();
		ArrayList<Runnable> queued;
		synchronized (glQueue) {
			queued = new ArrayList<Runnable>(glQueue);
			glQueue.clear();
		}
		for (Runnable r : queued) {
			try {
				r.run();
			} catch (Exception e) {
				Log.e(TAG, "Command failed", e);
				UI.printError("Command failed: " + e);
			}
		}
		String toLoad = MODEL_TO_LOAD;
		if (toLoad != null) {
			MODEL_TO_LOAD = null;
			MODEL_LOADING = true;
			unload3DModel();
			if (LeptonModel.load(toLoad) != null) {
				MODEL_LOADED = toLoad;
				// local transforms and effective alphas first: the model's bounds are read from them
				Lepton.SCENE.calculateAllTransforms(true, false);
				LeptonObject.getMinMaxXYZ();
				fitCamera();
				Lepton.SCENE.dirty = true;
				UI.fireEvent("modelLoaded('" + toLoad + "')");
				if (Lepton.VR_CLIENT) Bluetooth.requestSceneState();
			}
			MODEL_LOADING = false;
		}
		if (FRAME_START_TIME < pausedUntil) return;

		GLES20.glClearColor(0, 0, 0, 1);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
		LeptonModel model = Lepton.MODEL;
		int[] t = touch;	// a tap with no model on screen touches nothing
		touch = null;
		if (model != null && Lepton.SCENE != null) {
			prepareScene();
			if (t != null) detectHotspot(t[0], t[1]);
			drawScene();
		}
		if (VR.ACTIVE || Lepton.OCULUS_DEVICE) {
			LeptonVRImage.renderImages(false);
			LeptonVRDialog.renderVRDialog();
		}
		LeptonTTS.checkForCompletion();
	}

	/** View, world transforms and projection of this frame. */
	private void prepareScene() {
		setView();
		if (Lepton.VR_CLIENT && VR.stereoPass <= 0) Bluetooth.sendClientModelView(viewMatrix);	// once a frame: outside VR or the first eye's pass
		if (!java.util.Arrays.equals(viewMatrix, lastViewMatrix)) {
			System.arraycopy(viewMatrix, 0, lastViewMatrix, 0, 16);
			Lepton.SCENE.dirty = true;
		}
		System.arraycopy(viewMatrix, 0, Lepton.MODELVIEW_MATRIX, 0, 16);
		Lepton.SCENE.calculateAllTransforms(true, false);
		Lepton.SCENE.calculateMinMaxZ();
		if (Lepton.dirtyMinY) {
			LeptonObject.getMinMaxY();
			Lepton.dirtyMinY = false;
		}
		setProjection();
	}

	/** The opaque parts, then the translucent batches farthest first. */
	private void drawScene() {
		Shaders.useProgram(Shaders.MAIN_SHADER);
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
		Lepton.TRI_COUNT = Lepton.ALPHA_TRI_COUNT = Lepton.REFL_TRI_COUNT = Lepton.BATCH_COUNT = 0;
		alphaBatches.clear();
		trackedHotspotsList = new StringBuilder();
		REFLECTION_PASS = false;
		Lepton.SCENE.renderScene();

		// translucent parts, farthest first
		Collections.sort(alphaBatches, new Comparator<AlphaBatch>() {
			public int compare(AlphaBatch a, AlphaBatch b) {
				return Float.compare(a.z, b.z);
			}
		});
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glDepthMask(false);
		AlphaBatch prev = null;
		for (AlphaBatch ab : alphaBatches) {
			boolean changed = prev == null || prev.mat != ab.mat || prev.effectiveAlpha != ab.effectiveAlpha;
			ab.object.renderBatch(ab, changed);
			prev = ab;
		}
		GLES20.glDepthMask(true);
		GLES20.glDisable(GLES20.GL_BLEND);

		if (trackedHotspotsList.length() > 0)
			UI.fireEvent("trackedHotspots('" + trackedHotspotsList.toString().trim() + "')");
	}

	/**
	 * Draws each object in the colour LeptonObject.setObjectColor gives its index, reads the
	 * pixel (x, y) (from the top left) and tells the page the object there: objectTouched('id').
	 */
	private void detectHotspot(int x, int y) {
		Lepton.DETECT_HOTSPOTS = true;
		drawScene();
		Lepton.DETECT_HOTSPOTS = false;
		ByteBuffer pixel = ByteBuffer.allocateDirect(4);
		GLES20.glReadPixels(x, framebufferHeight - 1 - y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixel);
		int index = (pixel.get(0) & 0xE0) << 1 | (pixel.get(1) & 0xE0) >> 2 | (pixel.get(2) & 0xE0) >> 5;
		if (index != 0) for (LeptonObject o : Lepton.MODEL.objectsVector) {
			if ((o.objIndex & 511) == index) {
				UI.fireEvent("objectTouched('" + o.objID + "')");
				break;
			}
		}
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
	}

	/** The view matrix of this frame: the VR eye, the rotation sensor or the orbit camera. */
	private void setView() {
		if ((VR.ACTIVE || Lepton.OCULUS_DEVICE) && VR.stereoPass >= 0) {
			if (VR.ACTIVE && !StereoRenderer.VR_CAMERA_SET) StereoRenderer.setVRCamera();
			StereoRenderer.getVRModelViewMatrix(TEMP_MATRIX);
			MatrUtil.multiply(viewMatrix, VR.EYE_TRANSFORM_MATRIX, TEMP_MATRIX);
		} else if (VR_EMULATION_ORI) {
			LeptonVREmulation.getModelView(TEMP_MATRIX);
			// the sensor's world has Z up; the way the phone looked at the last recentering (the
			// azimuth is the screen's, which faces the user) becomes the orbit camera's
			MatrUtil.rotateZApply(TEMP_MATRIX, 180 - LeptonVREmulation.ORIG_THETA);
			MatrUtil.rotateXApply(TEMP_MATRIX, 90);
			LeptonView.CAMERA.getViewMatrix(viewMatrix);
			MatrUtil.multiply(viewMatrix, TEMP_MATRIX, viewMatrix);
		} else {
			LeptonView.CAMERA.getViewMatrix(viewMatrix);
		}
	}

	private void setProjection() {
		LeptonView camera = LeptonView.CAMERA;
		float near = camera.dist / 100, far = camera.dist * 100;
		if (!Float.isInfinite(Lepton.GLOBAL_MIN_Z) && -Lepton.GLOBAL_MIN_Z * 1.1f > far) far = -Lepton.GLOBAL_MIN_Z * 1.1f;
		if (VR.ACTIVE && StereoRenderer.eye != null) {
			System.arraycopy(StereoRenderer.eye.getPerspective(near, far), 0, Lepton.PROJECTION_MATRIX, 0, 16);
			VR.setViewport();
			return;
		}
		if (Lepton.OCULUS_DEVICE && VR.stereoPass >= 0) {
			OculusQuestJNI.loadPerspective(VR.stereoPass, Lepton.PROJECTION_MATRIX, near, far);	// as LeptonVRDialog calls it
			return;
		}
		float aspect = framebufferHeight == 0 ? 1 : framebufferWidth / (float) framebufferHeight;
		float f = (float) (1 / Math.tan(Math.toRadians(camera.fov) / 2));
		float[] p = Lepton.PROJECTION_MATRIX;
		for (int i = 0; i < 16; i++) p[i] = 0;
		p[0] = f / aspect;
		p[5] = f;
		p[10] = (far + near) / (near - far);
		p[11] = -1;
		p[14] = 2 * far * near / (near - far);
	}

	/** Points the orbit camera at the middle of the model and backs off to see all of it. */
	private static void fitCamera() {
		if (Float.isInfinite(Lepton.FLOOR_MIN_X)) return;
		LeptonView camera = LeptonView.CAMERA;
		camera.x = (Lepton.FLOOR_MIN_X + Lepton.FLOOR_MAX_X) / 2;
		camera.y = (Lepton.FLOOR_MIN_Y + Lepton.FLOOR_MAX_Y) / 2;
		camera.z = (Lepton.FLOOR_MIN_Z + Lepton.FLOOR_MAX_Z) / 2;
		float dx = Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X, dy = Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y, dz = Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z;
		float radius = (float) Math.sqrt(dx * dx + dy * dy + dz * dz) / 2;
		// the narrower half angle of view: the vertical one, or on a portrait view the horizontal one
		double half = Math.toRadians(camera.fov) / 2, aspect = framebufferHeight == 0 ? 1 : framebufferWidth / (double) framebufferHeight;
		camera.dist = Math.max(radius, 0.001f) / (float) Math.sin(Math.min(half, Math.atan(Math.tan(half) * aspect)));
	}
}
