// Host stand-in: plays, under Robolectric, the parts of the device that the app needs and that
// Robolectric does not run: the GL thread's calls into the renderer (surface created and changed,
// then frames), Android starting the content service, and the page's calls into the app's
// JavaScript interfaces. Everything the app sends to the page is read back from its log.
package com.brivorio.android.lepton.host;

import android.content.Intent;
import android.os.Looper;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.UI;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

public class Host {

	public static final int WIDTH = 1080, HEIGHT = 1920;

	public ContentServer server;
	public ActivityController<Lepton> activity;
	public ContentManagerQS service;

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
		Intent intent = new Intent(Intent.ACTION_MAIN);
		if (content != null) {
			host.server = new ContentServer(content, port);
			intent.putExtra("BASE_URL", host.server.getBaseUrl());
		}
		if (settings != null) for (Map.Entry<String, String> e : settings.entrySet()) intent.putExtra(e.getKey(), e.getValue());
		host.activity = Robolectric.buildActivity(Lepton.class, intent).create().start().resume();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		if (started != null) host.service = Robolectric.buildService(ContentManagerQS.class, started).create().startCommand(0, 1).get();
		Lepton.renderer.onSurfaceCreated(null, null);
		Lepton.renderer.onSurfaceChanged(null, WIDTH, HEIGHT);
		host.idle();
		return host;
	}

	private String pageUrl;

	/** Runs what was posted to the UI thread; a page the WebView was given finishes loading. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(UI.webView).getLastLoadedUrl();
		if (url != null && !url.equals(pageUrl)) {
			pageUrl = url;
			shadowOf(UI.webView).getWebViewClient().onPageFinished(UI.webView, url);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** One frame of the GL thread. */
	public void frame() {
		idle();
		Lepton.renderer.onDrawFrame(null);
		idle();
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
		long end = System.nanoTime() + (long) (timeoutSeconds * 1e9);
		while (System.nanoTime() < end) {
			frame();
			for (String s : page()) if (s.contains(text)) return true;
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
