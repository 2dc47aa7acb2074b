// Host stand-in: plays, under Robolectric, the parts of the device that the app needs and that
// Robolectric does not run: the GL thread's calls into the renderer (surface created and changed,
// then frames), Android starting the content service, and the page's calls into the app's
// JavaScript interfaces. Everything the app sends to the page is read back from its log.
// For VR: Android starting and closing the VR activity, its GvrView's GL thread, the headset's and
// the rotation sensor's readings, and the Quest's window surface. And the user's touches on the
// screen and on dialogs, and the media decoder's length of each video and its looping.
package com.brivorio.android.lepton.host;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.UI;
import com.brivorio.android.lepton.VR_Activity;
import com.google.vr.sdk.base.GvrView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	public static final int WIDTH = 1080, HEIGHT = 1920;
	/** How long a video that is not an MP4 with an mvhd box plays, in ms. */
	public static final int VIDEO_MS = 10000;

	public ContentServer server;
	public ActivityController<Lepton> activity;
	public ContentManagerQS service;
	public ActivityController<VR_Activity> vrActivity;
	private GLSurfaceView.Renderer vrRenderer;

	/**
	 * Starts the app as Android would, with settings as the intent's extras. When content is
	 * given, a content server serves it and the app gets its address as BASE_URL.
	 */
	public static Host start(File content, Map<String, String> settings) throws Exception {
		return start(content, 0, settings);
	}

	/** As start, with the content server on the given port (0: any free one). */
	public static Host start(File content, int port, Map<String, String> settings) throws Exception {
		Host host = new Host();
		ShadowMediaPlayer.setMediaInfoProvider(source -> media(duration(ReflectionHelpers.getField(source, "dataSource"))));
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (content != null) {
			host.server = new ContentServer(content, port);
			intent.putExtra("BASE_URL", host.server.getBaseUrl());
		}
		if (settings != null) for (Map.Entry<String, String> e : settings.entrySet()) intent.putExtra(e.getKey(), e.getValue());
		host.activity = Robolectric.buildActivity(Lepton.class, intent).create().start().resume();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null) host.service = Robolectric.buildService(ContentManagerQS.class, started).create().startCommand(0, 1).get();
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
		if (Lepton.OCULUS_DEVICE) host.questSurface(true);
		else {
			Lepton.renderer.onSurfaceCreated(null, null);
			Lepton.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		}
		host.idle();
		return host;
	}

	private String pageUrl;
	private AlertDialog shownDialog;
	private long lastFrame = System.nanoTime();

	/** Runs what was posted to the UI thread; a page the WebView was given finishes loading. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		vrActivity();
		String url = shadowOf(UI.webView).getLastLoadedUrl();
		if (url != null && !url.equals(pageUrl)) {
			pageUrl = url;
			shadowOf(UI.webView).getWebViewClient().onPageFinished(UI.webView, url);
			shadowOf(Looper.getMainLooper()).idle();
		}
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		if (d != null && d != shownDialog && d.isShowing()) {
			shownDialog = d;
			Log.i("LeptonHost", "dialog: " + shadowOf(d).getMessage());
		}
	}

	/** One frame of the GL thread: the VR view's while VR is on; a Quest renders on its own. */
	public void frame() {
		long now = System.nanoTime();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - lastFrame));
		lastFrame = now;
		idle();
		if (vrRenderer != null) vrRenderer.onDrawFrame(null);
		else if (!Lepton.OCULUS_DEVICE) Lepton.renderer.onDrawFrame(null);
		idle();
	}

	/**
	 * Android brings up the VR activity the app started over the launcher activity, with its
	 * GvrView's surface (landscape), and closes it when it finishes.
	 */
	private void vrActivity() {
		Intent next = shadowOf(activity.get()).peekNextStartedActivity();
		if (vrActivity == null && next != null && next.getComponent() != null && next.getComponent().getClassName().equals(VR_Activity.class.getName())) {
			shadowOf(activity.get()).getNextStartedActivity();
			activity.pause();
			vrActivity = Robolectric.buildActivity(VR_Activity.class, next).create().start().resume();
			try {
				Field f = GLSurfaceView.class.getDeclaredField("mRenderer");
				f.setAccessible(true);
				vrRenderer = (GLSurfaceView.Renderer) f.get(gvrView());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			vrRenderer.onSurfaceCreated(null, null);
			vrRenderer.onSurfaceChanged(null, HEIGHT, WIDTH);
		} else if (vrActivity != null && vrActivity.get().isFinishing()) {
			vrActivity.pause().stop().destroy();
			vrActivity = null;
			vrRenderer = null;
			activity.resume();
		}
	}

	/** The device's rotation-vector sensor reports a turn: x, y, z of the rotation's unit quaternion. */
	public void rotationVector(float... values) {
		Sensor sensor = sensors().getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(System.nanoTime()).build());
	}

	private static SensorManager sensors() {
		return (SensorManager) Lepton.activity.getSystemService(Context.SENSOR_SERVICE);
	}

	/** The headset's pose as its sensors report it to the VR view: a head-view matrix; false with no VR view on screen. */
	public boolean headView(float[] m) {
		GvrView v = gvrView();
		if (v != null) v.setHeadView(m);
		return v != null;
	}

	private GvrView gvrView() {
		return vrActivity == null ? null : (GvrView) find(vrActivity.get().getWindow().getDecorView(), GvrView.class);
	}

	/** A finger touches the 3D view at pixel (x, y) and lifts. */
	public void tap(float x, float y) {
		touch(Lepton.glView, x, y);
	}

	/** The viewer's button: it touches the VR view's screen; false with no VR view on screen. */
	public boolean trigger() {
		GvrView v = gvrView();
		if (v != null) touch(v, HEIGHT / 2, WIDTH / 2);
		return v != null;
	}

	private static void touch(View v, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** The user presses the button of that text (case and outer spaces aside) on a dialog on screen; false if none. */
	public boolean dialog(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && d instanceof AlertDialog) for (int b = AlertDialog.BUTTON_NEUTRAL; b <= AlertDialog.BUTTON_POSITIVE; b++) {
				Button button = ((AlertDialog) d).getButton(b);
				if (button != null && button.getText().toString().trim().equalsIgnoreCase(text)) return button.performClick();
			}
		return false;
	}

	/**
	 * The media decoder's playing of a video of that length in ms: at its end it stops and completes,
	 * or, looping, starts over with its next end scheduled once (Robolectric's own restart schedules
	 * it twice, so the ends double with each loop).
	 */
	private static ShadowMediaPlayer.MediaInfo media(int ms) {
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ms, 0);
		ShadowMediaPlayer.MediaEvent end = ReflectionHelpers.getStaticField(ShadowMediaPlayer.class, "completionCallback");
		info.removeEvent(end);
		info.scheduleEventAtOffset(ms, (player, shadow) -> {
			if (!player.isLooping()) end.run(player, shadow);
			else {	// the player's handler then schedules the next end
				shadow.setCurrentPosition(0);
				ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
			}
		});
		return info;
	}

	/** The media decoder's length of a video in ms: an MP4's from its moov box's mvhd, else VIDEO_MS. */
	private static int duration(String path) {
		try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
			long pos = 0, end = f.length();
			while (pos + 8 <= end) {
				f.seek(pos);
				long size = f.readInt() & 0xffffffffL;
				int type = f.readInt();
				if (size == 1) size = f.readLong();
				else if (size == 0) size = end - pos;
				if (type == 0x6d6f6f76) { // moov: look inside
					end = pos + size;
					pos = f.getFilePointer();
				} else if (type == 0x6d766864) { // mvhd: version, flags, created, modified, timescale, duration
					boolean v1 = f.read() == 1;
					f.skipBytes(v1 ? 19 : 11);
					long scale = f.readInt() & 0xffffffffL;
					long duration = v1 ? f.readLong() : f.readInt() & 0xffffffffL;
					return (int) (duration * 1000 / scale);
				} else pos += size;
			}
		} catch (IOException e) {
		}
		return VIDEO_MS;
	}

	/** The Quest's window surface as Android reports it to the launcher's SurfaceView. */
	private void questSurface(boolean created) {
		SurfaceView view = (SurfaceView) find(activity.get().getWindow().getDecorView(), SurfaceView.class);
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : holder.getCallbacks()) {
			if (created) c.surfaceCreated(holder);
			else c.surfaceDestroyed(holder);
		}
		if (created) holder.emitSurfaceChanged(PixelFormat.RGBA_8888, WIDTH, HEIGHT);
	}

	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	/** Frames for the given seconds of real time. */
	public void run(double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		do {
			frame();
			sleep(15);
		} while (System.nanoTime() < end);
	}

	/** Frames until the page got a script containing text; false on timeout. */
	public boolean waitForPage(String text, double timeoutSeconds) {
		return waitForPage(text, 0, timeoutSeconds);
	}

	/** As waitForPage, among the page's scripts from index from on (see page()). */
	public boolean waitForPage(String text, int from, double timeoutSeconds) {
		long end = System.nanoTime() + (long) (timeoutSeconds * 1e9);
		while (System.nanoTime() < end) {
			frame();
			List<String> page = page();
			for (String s : page.subList(from, page.size())) if (s.contains(text)) return true;
			sleep(15);
		}
		return false;
	}

	/** A call of the page into leptonjs.exec. */
	public void exec(String commandLine) {
		UI.thisJSInterface.exec(commandLine, true);
	}

	/** Everything the app has run in the page so far, in order. */
	public static List<String> page() {
		List<String> out = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UI.PAGE_TAG)) out.add(item.msg);
		return out;
	}

	public void stop() {
		ContentManagerQS.stopThreads();
		if (vrActivity != null) vrActivity.pause().stop().destroy();
		if (Lepton.OCULUS_DEVICE) questSurface(false);
		activity.pause().stop().destroy();
		if (server != null) server.stop();
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
