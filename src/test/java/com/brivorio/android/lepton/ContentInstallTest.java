/*
 * Runs a first install from a manifest with required files, a live segment and an optional
 * segment. The page loads once the required files are in; live files wait while live segments are
 * paused and arrive after resume, and optional files are never fetched. The content lands in
 * Root1, each file with an MD5-named companion. Further checks: the WebView is answered from
 * installed files, setAuth survives restoreAuth without the token reaching the log, and a path
 * through the parent folder resolves.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import com.brivorio.android.lepton.host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ContentInstallTest {

	@Test
	public void firstInstallFetchesRequiredFilesLoadsThePageThenLiveFilesWhenNotPausedNeverOptionalOnes() throws Exception {
		ContentFolder c = new ContentFolder();
		String page = "<html><body>installed</body></html>";
		c.manifest(c.file("index.html", page) + c.file("css/a.css", "body{}")
			+ "live extras\n" + c.file("live/b.txt", "live file")
			+ "optional later\n" + c.file("opt/c.txt", "optional file"));
		Host host = Host.start(c.dir, null);
		// Pausing before the page loads keeps the live segment from being fetched, which the check
		// below relies on.
		host.exec("liveSegmentsPause");
		assertTrue(host.waitForPage("loaded file://", 30)); // the required files are in
		host.exec("liveCheck");
		assertTrue(host.waitForPage("lepton.fireEvent(\"hasLiveUpdates(true)\")", 5));
		host.run(3);
		// While paused, the live file counts as an available update but is never requested.
		assertFalse(host.server.requests.contains("/live/b.txt"));
		host.exec("liveSegmentsResume");
		assertTrue(ContentFolder.installed(host));
		assertTrue(host.waitForPage("liveSegmentStatus('extras',1.0)", 10));
		// With the live file installed, no live updates remain.
		assertTrue(host.waitForPage("lepton.fireEvent(\"hasLiveUpdates(false)\")", 10));

		assertTrue(ContentManagerQS.APP_DIR.endsWith("/files/Root1"));
		assertFalse(new File(ContentManagerQS.BASE_DIR, "Root0").exists());
		assertEquals(page, new String(ContentFolder.installed("index.html")));
		assertEquals("live file", new String(ContentFolder.installed("live/b.txt")));
		// Each installed file has a companion named by its MD5, a star and its own name; for the
		// required css file it is empty.
		assertEquals(0, ContentFolder.installed("css/" + ContentFolder.md5("body{}".getBytes()) + "*a.css").length);
		assertTrue(new File(ContentManagerQS.APP_DIR, "live/" + ContentFolder.md5("live file".getBytes()) + "*b.txt").exists());
		assertFalse(new File(ContentManagerQS.APP_DIR, "opt/c.txt").exists());
		assertFalse(host.server.requests.contains("/opt/c.txt"));
		// The optional segment, never started, reports a status of -1.
		assertEquals(-1f, LiveSegments.getSegmentStatus("later"), 0);
		assertTrue(host.waitForPage("loaded file://" + ContentManagerQS.APP_DIR + "/index.html", 10));

		// the WebView's requests for content files are answered from the installed files
		WebViewClient client = shadowOf(UI.webView).getWebViewClient();
		WebResourceResponse r = client.shouldInterceptRequest(UI.webView, ContentManagerQS.BASE_URL + "/index.html");
		assertEquals("text/html", r.getMimeType());
		assertEquals(page, new String(r.getData().readAllBytes()));
		// A file of the uninstalled optional segment gets null, which leaves the request to the
		// WebView itself.
		assertNull(client.shouldInterceptRequest(UI.webView, ContentManagerQS.BASE_URL + "/opt/c.txt"));

		// the page's auth token and portal are kept for the next start
		host.exec("setAuth|t0ken|portal1");
		// Clearing the fields shows that restoreAuth reads them back from what setAuth kept, not
		// from memory.
		UI.AUTH_TOKEN = UI.AUTH_PORTAL = "";
		ContentManagerQS.restoreAuth();
		assertEquals("t0ken", UI.AUTH_TOKEN);
		assertEquals("portal1", UI.AUTH_PORTAL);
		// The token must appear in no log message.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("t0ken"));
		// a name that starts with the parent folder
		assertEquals(page, new String(ContentManagerQS.loadFileBytes("../Root1/index.html")));
		host.stop();
	}
}
