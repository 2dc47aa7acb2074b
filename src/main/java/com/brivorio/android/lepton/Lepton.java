/*
 * Starts the app. It reads start-up settings from the intent extras into its public static fields
 * and records the display size. It then builds a frame with the GL view (or, on a Quest, a native
 * surface) under the page's web view, and starts the content service. Its lifecycle callbacks
 * pause and resume the GL view, videos and headset together, track whether the app is in the
 * background, and shut down speech and content threads on destroy. Other classes read its static
 * fields as shared state, and its clock gives times relative to class load.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.Vector;

/**
 * The launcher activity. It also holds the app's static state: the running activity, the
 * renderer, the page, the loaded model and the flags that the other classes read.
 */
public class Lepton extends Activity {

	private static String TAG = "Lepton";

	public static Lepton activity;
	public static Context context;
	public static LeptonRenderer renderer;
	public static UI ui;
	public static GLSurfaceView glView;
	public static OculusQuestJNI oculus;
	public static Tango tango = new Tango();

	public static LeptonModel MODEL;
	public static LeptonObject SCENE;
	public static String BASE_DIR;
	public static String APP_NAME = "Lepton";
	public static String INDEX_HTML = "index.html";
	public static String VRINDEX_HTML = "vrindex.html";
	public static String UUID;
	/** The VR server of the Wi-Fi client (VR_Client), host:port. */
	public static String VR_SERVER;

	// device kind and features
	public static boolean OCULUS_DEVICE, DAYDREAM_DEVICE, ARCORE_DEVICE, ARCORE_ENABLED;
	public static boolean VR_ENABLED, VR_CLIENT, ALLOW_DAYDREAM_DEVICE, BLUETOOTH_ENABLED;
	public static boolean LEPTON_VIEWER, INSTART_ENABLED, INSTART_MODE;

	// content
	public static boolean PRODUCTION = true;
	public static boolean ACTUAL_MD5;
	public static boolean SERVICE_STARTED, RUNNING_IN_BACKGROUND, RECREATE_WEBVIEW;
	public static boolean hasBeenStartedByCustomURL, hasBeenStartedByCustomURL_QA;
	public static boolean FORCE_USE_PRIMARY_MANIFEST, IGNORE_LIVE_SEGMENTS;
	public static boolean DONT_CHECK_FOR_INCREMENTAL_TOO_OFTEN = true;
	public static int CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 5;
	public static boolean SUPPORTED_COMPRESSION_DETERMINED, USE_COMPRESSED_TEXTURES;
	public static boolean USE_ETC_COMPRESSION, USE_ASTC_COMPRESSION, ETC_SUPPORTED;
	public static boolean USE_CTFC, KEEP_GZIPPED, KEEP_GZIPPED_IN_PAR, PROGRESSIVE_TEXTURES;
	public static int IS_PROGRESSIVE_UPDATE;
	public static boolean SIMULATE_3G, SIMULATE_CONTENT_CHANGES, SIMULATE_ERRONEOUS_FILES;
	public static Vector<String> SIMULATE_ERROR_ON_DOWNLOAD;

	// rendering
	public static float[] MODELVIEW_MATRIX = new float[16];
	public static float[] PROJECTION_MATRIX = new float[16];
	public static float GLOBAL_MIN_Z, GLOBAL_MAX_Z;
	public static float FLOOR_MIN_X, FLOOR_MAX_X, FLOOR_MIN_Y, FLOOR_MAX_Y, FLOOR_MIN_Z, FLOOR_MAX_Z;
	public static int COMMON_VERTEX_BUFFER_INDEX;
	public static int TRI_COUNT, ALPHA_TRI_COUNT, REFL_TRI_COUNT, BATCH_COUNT;
	public static boolean dirtyMinY = true;
	public static boolean OM_CULL = true, CONSISTENT_Z, SPHERICAL_NORMALS, DETECT_FAKE_ALPHA = true;
	public static boolean DETECT_HOTSPOTS, RENDER_EHL = true, RENDER_ALPHA_ONLY, RENDER_OPAQUE_ONLY, RENDER_FOR_DIGGER;
	public static boolean REFLECTION_ENABLED, REFLECTION_VISIBLE, SHADOW_ENABLED, SHADOW_VISIBLE;
	public static boolean POINT_LIGHTS_ENABLED, POINT_LIGHTS_AUTO, POST_PROC_SHADERS, REAL_OCCLUSION;
	public static boolean USE_ISLIT_UNIFORM = true, DIFFUSE_IN_LIGHTMAP, TELEPORT_ANYWHERE;
	public static float ambientLightIntensity = 1f;
	public static LeptonHotspot TRACK_HOTSPOT;
	/** VR frames show the frame rate on the VR dialog. */
	public static boolean SHOW_FPS;

	// display
	public static int canvasWidth, canvasHeight, xdpi;
	public static float scaledDensity = 1f;

	/**
	 * Taken when the class loads, so getTime and getTimeMicros count from the same origin. For
	 * example, 1.5e9 ns later getTime gives 1.5 and getTimeMicros gives 1500000.
	 */
	private static final long START_NANOS = System.nanoTime();

	/** Seconds since the app's classes loaded. */
	public static double getTime() {
		return (System.nanoTime() - START_NANOS) / 1e9;
	}

	public static long getTimeMicros() {
		return (System.nanoTime() - START_NANOS) / 1000;
	}

	/**
	 * True when neither OCULUS_DEVICE nor LEPTON_VIEWER is set.
	 */
	public static boolean isAndroidPhone() {
		return !OCULUS_DEVICE && !LEPTON_VIEWER;
	}

	public static boolean isLeptonQA() {
		return hasBeenStartedByCustomURL_QA;
	}

	/** The content server address the QA start gave; empty when there is none. */
	public static String QAMessage() {
		return ContentManagerQS.BASE_URL == null ? "" : ContentManagerQS.BASE_URL;
	}

	public static boolean ARMode() {
		return ARCORE_ENABLED;
	}

	/** The display's rotation, 0..3. */
	public static class Tango {
		public int getDisplayRotation() {
			// Before onCreate has set activity, this reports rotation 0.
			return activity == null ? 0 : activity.getWindowManager().getDefaultDisplay().getRotation();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		context = this;
		// Settings are read first, because OCULUS_DEVICE decides which view is added below.
		readSettings(getIntent());

		DisplayMetrics dm = getResources().getDisplayMetrics();
		canvasWidth = dm.widthPixels;
		canvasHeight = dm.heightPixels;
		xdpi = (int) dm.xdpi;
		scaledDensity = dm.scaledDensity;

		FrameLayout layout = new FrameLayout(this);
		glView = new GLSurfaceView(this);
		glView.setEGLContextClientVersion(2);
		renderer = new LeptonRenderer();
		glView.setRenderer(renderer);
		glView.setOnTouchListener(renderer);
		// The web view is added after this one, so the frame layout draws the page over the 3D
		// view.
		layout.addView(OCULUS_DEVICE ? questView() : glView);
		ui = new UI(this);
		layout.addView(UI.webView);
		setContentView(layout);

		// The content manager gets its context before its service is started.
		ContentManagerQS.setContext(this);
		startService(new Intent(this, ContentManagerQS.class));
	}

	/**
	 * Settings come as extras of the starting intent: BASE_URL (the content server),
	 * BASE_CLOUD_URL (the app's own cloud server: secure segments, no MD5 rule on updates) and any
	 * of the static flags above by name, for example OCULUS_DEVICE=true.
	 */
	private static void readSettings(Intent intent) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras == null) return;
		for (String key : extras.keySet()) {
			// Every extra becomes text first, so a boolean extra true and a string "true" read
			// alike.
			String value = String.valueOf(extras.get(key));
			try {
				// These two keys name public fields of ContentManagerQS, not of this class.
				if (key.equals("BASE_URL") || key.equals("BASE_CLOUD_URL")) {
					ContentManagerQS.class.getField(key).set(null, value);
					continue;
				}
				// Only public fields are found. A private or missing name, such as TAG, throws and
				// is logged below, as is a number that fails to parse.
				Field f = Lepton.class.getField(key);
				Class<?> t = f.getType();
				// Boolean.parseBoolean gives true only for true in any letter case, so "yes" sets
				// false. A field of another type, such as the Vector, is left untouched. For
				// example, CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES=10 sets the int to 10.
				if (t == boolean.class) f.setBoolean(null, Boolean.parseBoolean(value));
				else if (t == int.class) f.setInt(null, Integer.parseInt(value));
				else if (t == float.class) f.setFloat(null, Float.parseFloat(value));
				else if (t == String.class) f.set(null, value);
			} catch (Exception e) {
				Log.e(TAG, "Unknown setting " + key + "=" + value);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Cleared on start and set on stop, so it is true while the activity is not visible.
		RUNNING_IN_BACKGROUND = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		glView.onResume();
		// oculus exists only when questView ran, and that happens only under this same flag in
		// onCreate.
		if (OCULUS_DEVICE) oculus.resume();
		VideoTexture.resumeAll();
		if (ContentManagerQS.thisContentManager != null) ContentManagerQS.thisContentManager.checkForIncrementalUpdate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Videos are paused before the GL view stops its render thread.
		VideoTexture.pauseAll();
		glView.onPause();
		if (OCULUS_DEVICE) oculus.pause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		RUNNING_IN_BACKGROUND = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		LeptonTTS.shutdown();
		ContentManagerQS.stopThreads();
		if (OCULUS_DEVICE) oculus.destroy();
	}

	/** On a Quest the headset's runtime renders into this view's surface, eye by eye. */
	private SurfaceView questView() {
		// The native library must load before the JNI wrapper is built and its create is called.
		System.loadLibrary("oculusquest");
		oculus = new OculusQuestJNI(this);
		oculus.create();
		SurfaceView view = new SurfaceView(this);
		// Each surface event hands the current Surface to the native side.
		view.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceCreated(SurfaceHolder holder) {
				oculus.surfaceCreated(holder.getSurface());
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				oculus.surfaceChanged(holder.getSurface());
			}

			public void surfaceDestroyed(SurfaceHolder holder) {
				oculus.surfaceDestroyed(holder.getSurface());
			}
		});
		return view;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the video recording request is forwarded, and only when it brought data back.
		if (requestCode == VideoRecorder.REQUEST_CODE && data != null) VideoRecorder.saveVideoCaptureIntent(resultCode, data);
	}

	public void terminate() {
		finish();
	}

	public void requestVideoRecordingPermission(int requestCode) {
		VideoRecorder.prepareVideoCapture();
	}
}
