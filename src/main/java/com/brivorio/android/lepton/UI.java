/*
 * Hosts the app's HTML page in a WebView and links it to the engine in both directions. The
 * constructor registers the leptonjs and leptontts bridges and a client that serves content URLs
 * from the installed files. Page calls arrive in JSInterface.exec, which splits the line and runs
 * call either on the GL thread or on the caller's thread, by command name. Replies go back through
 * execute, which evaluates script on the UI thread. The static fields hold the single UI, its
 * WebView and the auth values and tracking mode set by page commands.
 */
package com.brivorio.android.lepton;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * The HTML page in a WebView. The page calls the app through the JavaScript interface "leptonjs":
 * leptonjs.exec("name|arg1|arg2|...", true) calls the handler of that name with args[0] the name
 * (a JS undefined arrives as "undefined"); addSequence takes the rest of the line as its JSON.
 * The app answers the page with execute, fireEvent, printError and setGlobalVar.
 */
public class UI {

	private static String TAG = "Lepton";
	/** Log tag of every script the app runs in the page. */
	public static final String PAGE_TAG = "LeptonPage";

	public static UI thisUI;
	public static LeptonWebView webView;
	public static JSInterface thisJSInterface;
	/**
	 * Written by the page's setAuth command.
	 */
	public static String AUTH_TOKEN = "";
	public static String AUTH_PORTAL = "";
	/**
	 * Set by load to the folder of the last page requested.
	 */
	public static String DOCUMENT_BASE_URI;
	public static boolean USE_SCALED_DENSITY = false;

	public enum Tracking_VR_Camera { OFF, ONCE, ON }

	/**
	 * Set by the trackVRCamera command.
	 */
	public static Tracking_VR_Camera TRACK_VR_CAMERA = Tracking_VR_Camera.OFF;

	private Activity activity;

	/** The WebView that knows the folder of the page it shows. */
	public static class LeptonWebView extends WebView {
		/**
		 * Written directly by UI.load; empty for a page at the content root.
		 */
		private String folder = "";

		public LeptonWebView(Context context) {
			super(context);
		}

		public String getFolder() {
			return folder;
		}
	}

	@SuppressLint({ "SetJavaScriptEnabled", "AddJavascriptInterface" })
	public UI(Activity activity) {
		this.activity = activity;
		thisUI = this;
		webView = new LeptonWebView(activity);
		webView.getSettings().setJavaScriptEnabled(true);
		// Color 0 is fully transparent, so the view behind the page shows through.
		webView.setBackgroundColor(0);
		thisJSInterface = new JSInterface();
		webView.addJavascriptInterface(thisJSInterface, "leptonjs");
		webView.addJavascriptInterface(new TTSInterface(), "leptontts");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Log.i(PAGE_TAG, "loaded " + url);
				// Runs after every page load, because a new page replaces the earlier script
				// context.
				LeptonTTS.installTTSAPI();
			}

			/** Content files under BASE_URL come from the installed files, in viewer/instart mode on demand. */
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
				// Returning null leaves the request to the WebView's normal loading; the trailing
				// slash keeps a mere prefix match of BASE_URL out.
				if (ContentManagerQS.BASE_URL == null || !url.startsWith(ContentManagerQS.BASE_URL + "/")) return null;
				String filename = ContentManagerQS.urlToFilename(url);
				InputStream in = ContentManagerQS.getFileInputStream(filename);
				// When the file is not installed yet, it is moved to the front of the download
				// queue and its bytes are fetched with loadFileBytes.
				if (in == null && (Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE)) {
					ContentManagerQS.thisContentManager.setHighPriority(filename);
					byte[] ba = ContentManagerQS.loadFileBytes(filename, true);
					if (ba != null) in = new ByteArrayInputStream(ba);
				}
				// The MIME type is guessed from the file name; the encoding is left null.
				return in == null ? null : new WebResourceResponse(URLConnection.guessContentTypeFromName(filename), null, in);
			}
		});
	}

	/** Loads page, a path inside the installed content; in viewer/instart mode from the server. */
	public void load(final String page) {
		// Example: "tour/index.html" gives folder "tour", DOCUMENT_BASE_URI base + "/tour" and URL
		// base + "/tour/index.html". "index.html" gives folder "" and DOCUMENT_BASE_URI base.
		int slash = page.lastIndexOf('/');
		webView.folder = slash < 0 ? "" : page.substring(0, slash);
		String base = Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE ? ContentManagerQS.BASE_URL : "file://" + ContentManagerQS.APP_DIR;
		DOCUMENT_BASE_URI = base + (slash < 0 ? "" : "/" + webView.folder);
		final String url = base + "/" + page;
		// loadUrl is posted to the UI thread, since the WebView is used there.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(PAGE_TAG, "load " + url);
				webView.loadUrl(url);
			}
		});
	}

	/** Runs js in the page; callable from any thread. */
	public static void execute(final String js) {
		// Before the constructor has run, the script is dropped without notice.
		if (webView == null || thisUI == null) return;
		thisUI.activity.runOnUiThread(new Runnable() {
			public void run() {
				Log.i(PAGE_TAG, js);
				webView.evaluateJavascript(js, null);
			}
		});
	}

	public static void fireEvent(String event) {
		// event goes between double quotes unescaped, so it must hold no double quote or
		// backslash.
		execute("lepton.fireEvent(\"" + event + "\");");
	}

	public static void printError(String message) {
		Log.e(TAG, message);
		// Backslashes are escaped first so the backslashes added for quotes are not doubled: a"b\c
		// becomes a\"b\\c.
		execute("console.error(\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\");");
	}

	/** Sets the page's global variable name; a string value is quoted unless isNumber. */
	public static void setGlobalVar(String name, String value, boolean isNumber) {
		// Example: ("x", "it's", false) runs x='it\'s'; ("n", "3.5", true) runs n=3.5; and a
		// number value is inserted as is.
		execute(name + "=" + (isNumber ? value : "'" + value.replace("'", "\\'") + "'") + ";");
	}

	/** The scene changed outside a frame's own work: draw again. */
	public static void postSceneChange() {
		// Does nothing until the GL view exists.
		if (Lepton.glView != null) Lepton.glView.requestRender();
	}

	/** The app's side of the page's leptonjs object. */
	public static class JSInterface {

		/**
		 * Runs one command line, "name|arg|...". fromPage is false for lines that come from a VR
		 * server.
		 */
		@JavascriptInterface
		public void exec(String commandLine, boolean fromPage) {
			// Limit -1 keeps trailing empty fields, so "setAlpha|obj|" gives ["setAlpha", "obj",
			// ""]. For addSequence the limit 2 leaves any '|' inside the JSON untouched.
			final String[] args = commandLine.split("\\|", maxFields(commandLine));
			Log.d(TAG, "exec " + (args[0].equals("setAuth") ? args[0] : commandLine)); // no auth token in the log
			// The listed commands run on the calling thread; every other name, unknown ones too,
			// is queued to the GL thread, where call still reports it as unknown.
			if (runsOnGLThread(args[0])) {
				LeptonRenderer.runOnGLThread(new Runnable() {
					public void run() {
						call(args);
					}
				});
			} else {
				call(args);
			}
		}

		/** addSequence takes its JSON whole. */
		private static int maxFields(String commandLine) {
			// -1 means no limit on the number of fields.
			return commandLine.startsWith("addSequence|") ? 2 : -1;
		}

		private static boolean runsOnGLThread(String name) {
			switch (name) {
				case "loadModel": case "initiateUpdate": case "setAuth": case "setHighPriority":
				case "liveSegmentsPause": case "liveSegmentsResume": case "liveStop": case "liveCheck":
				case "startVideoCapture": case "stopVideoCapture": case "gotoGallery":
				case "trackVRCamera":
					return false;
				default:
					return true;
			}
		}

		/**
		 * Arguments are read by position, so a missing one throws ArrayIndexOutOfBoundsException,
		 * and f throws on text that is not a number; neither is caught here.
		 */
		static void call(String[] a) {
			switch (a[0]) {
				// content
				case "initiateUpdate": ContentManagerQS.initiateUpdate(); break;
				case "setAuth":
					// Both fields are set before saveAuth persists them.
					AUTH_TOKEN = a[1];
					AUTH_PORTAL = a[2];
					ContentManagerQS.saveAuth();
					break;
				// Moves the named file ahead in the download order.
				case "setHighPriority": ContentManagerQS.thisContentManager.setHighPriority(a[1]); break;
				case "liveSegmentsPause": ContentManagerQS.liveSegmentsPause(); break;
				case "liveSegmentsResume": ContentManagerQS.liveSegmentsResume(); break;
				case "liveStop": ContentManagerQS.thisContentManager.liveStop(); break;
				case "liveCheck": ContentManagerQS.thisContentManager.liveCheck(); break;
				// model
				case "loadModel": LeptonRenderer.MODEL_TO_LOAD = a[1]; break;
				// objects
				case "setPosition": LeptonObject.setPosition(a[1], f(a[2]), f(a[3]), f(a[4])); break;
				// Orientation takes three numbers, just as setPosition does.
				case "setOrientation": LeptonObject.setOrientation(a[1], f(a[2]), f(a[3]), f(a[4])); break;
				case "setAlpha": LeptonObject.setAlpha(a[1], f(a[2])); break;
				case "setScale": LeptonObject.setScale(a[1], f(a[2]), f(a[3]), f(a[4])); break;
				case "copyObject": LeptonObject.copyObject(a[1], a[2]); break;
				case "boxObject":
					// Integer arguments are parsed as floats and truncated toward zero, so "2.7"
					// gives 2.
					LeptonObject.boxObject(a[1], (int) f(a[2]), (int) f(a[3]), f(a[4]), f(a[5]), f(a[6]), f(a[7]), f(a[8]), f(a[9]), a[10], a[11], (int) f(a[12]));
					break;
				// These handlers take the whole argument array and read their own fields.
				case "boxObjectTex": LeptonObject.boxObjectTex(a); break;
				// Collada transforms
				case "setColladaTranslate": LeptonObject.setColladaTranslate(a); break;
				case "incrColladaTranslate": LeptonObject.incrColladaTranslate(a); break;
				case "setColladaScale": LeptonObject.setColladaScale(a); break;
				case "multColladaScale": LeptonObject.multColladaScale(a); break;
				case "setColladaRotate": LeptonObject.setColladaRotate(a); break;
				case "incrColladaRotate": LeptonObject.incrColladaRotate(a); break;
				// The second argument is optional; arg gives "undefined" when it is absent.
				case "getColladaTranslate": LeptonObject.getColladaTranslate(a[1], arg(a, 2)); break;
				case "getColladaRotate": LeptonObject.getColladaRotate(a[1], arg(a, 2)); break;
				case "getColladaScale": LeptonObject.getColladaScale(a[1], arg(a, 2)); break;
				case "resetColladaTransforms": LeptonObject.resetColladaTransforms(a[1]); break;
				case "stopColladaAnimations": LeptonObject.stopColladaAnimations(a[1]); break;
				case "pauseColladaAnimations": LeptonObject.pauseColladaAnimations(a[1]); break;
				case "resumeColladaAnimations": LeptonObject.resumeColladaAnimations(a[1]); break;
				// sequences
				case "addSequence": LeptonSequence.addSequenceFromUI(a[1]); break;
				case "setSequenceP": LeptonSequence.setSequenceP(a[1], a[2]); break;
				case "setSequenceID": LeptonSequence.setSequenceID(a[1], a[2]); break;
				// materials
				case "setMaterialProp": LeptonMaterial.setMaterialProp(a); break;
				case "setMaterialBackface": LeptonMaterial.setMaterialBackface(a); break;
				case "showImageTexture": LeptonMaterial.showImageTexture(a); break;
				// hotspots
				case "trackHotspot":
					// A first argument of "undefined" ends hotspot tracking and resets the
					// renderer's trackCount.
					Lepton.TRACK_HOTSPOT = a[1].equals("undefined") ? null : new LeptonHotspot(a[1], a[2], f(a[3]), f(a[4]), f(a[5]));
					if (Lepton.TRACK_HOTSPOT == null) LeptonRenderer.trackCount = 0;
					break;
				case "addTrackedHotspot": {
					// a[2] names the object; a hotspot on an unknown object is reported to the
					// page, not added.
					LeptonObject object = Lepton.MODEL.objects.get(a[2]);
					if (object == null) {
						printError("addTrackedHotspot: object " + a[2] + " not found");
						break;
					}
					// The list is created on the first hotspot added to the object.
					if (object.trackedHotspots == null) object.trackedHotspots = new java.util.Vector<LeptonHotspot>();
					object.trackedHotspots.add(new LeptonHotspot(a[1], a[2], f(a[3]), f(a[4]), f(a[5])));
					break;
				}
				// video
				case "playVideoTexture": VideoTexture.playVideoTexture(a[1], a[2], a[3].equals("true"), false); break;
				case "setVideoVolume": VideoTexture.setVideoVolume(a[1], a[2]); break;
				case "pauseVideoTexture": VideoTexture.pauseVideoTexture(a[1], a[2]); break;
				// screen recording
				case "startVideoCapture": recorder().startVideoCapture((int) f(a[1])); break;
				case "stopVideoCapture": recorder().stopVideoCapture(); break;
				case "gotoGallery": VideoRecorder.gotoGallery(); break;
				// VR
				case "createVRImage": LeptonVRImage.createVRImage(a); break;
				case "deleteVRImage": LeptonVRImage.deleteVRImage(a); break;
				case "setVRImagePosition": LeptonVRImage.setVRImagePosition(a); break;
				case "setVRCameraPosition": StereoRenderer.setVRCameraPosition(a); break;
				// "once" becomes ONCE; a value outside OFF, ONCE and ON throws
				// IllegalArgumentException.
				case "trackVRCamera": TRACK_VR_CAMERA = Tracking_VR_Camera.valueOf(a[1].toUpperCase()); break;
				case "enterVR": VR_Activity.activate(true, "", false); break;
				case "exitVR": VR_Activity.activate(false, "", false); break;
				case "initVREmulation":
					LeptonVREmulation.initialize();
					// The offer of real VR is made only when ALLOW_DAYDREAM_DEVICE is set.
					if (Lepton.ALLOW_DAYDREAM_DEVICE) LeptonVREmulation.askForRealVR();
					break;
				case "resetVREmulation": LeptonVREmulation.reset(); break;
				// Ignored on devices other than Oculus.
				case "vibrateController": if (Lepton.OCULUS_DEVICE) OculusQuestJNI.vibrateController(f(a[1])); break;
				default:
					// Reported in the page's console through printError.
					printError("Unknown command " + a[0]);
			}
		}

		private static VideoRecorder recorder() {
			// Uses thisVideoRecorder when set, otherwise a new VideoRecorder.
			return VideoRecorder.thisVideoRecorder != null ? VideoRecorder.thisVideoRecorder : new VideoRecorder();
		}
	}

	/** The page's leptontts object: text to speech. */
	public static class TTSInterface {
		@JavascriptInterface
		public void sayText(String text, String onendSource) {
			LeptonTTS.speak(text, onendSource, true);
		}

		@JavascriptInterface
		public void abortSpeech() {
			LeptonTTS.interrupt();
		}
	}

	private static float f(String s) {
		// Float.parseFloat throws NumberFormatException for "undefined" or an empty field.
		return Float.parseFloat(s);
	}

	private static String arg(String[] a, int i) {
		// Example: for ["getColladaScale", "obj"], arg(a, 2) returns "undefined".
		return i < a.length ? a[i] : "undefined";
	}
}
