/*
 * With INSTART_ENABLED, the page is shown straight from the content server before anything is
 * installed. The WebView's requests, even for files outside the manifest, are fetched on demand.
 * loadFileBytes reads an unsized file larger than 4 MB whole, and it reads a progressive .ktx
 * without its lo-res JPEG by itself. Once the background install is done, an alert announces
 * offline readiness; its button leaves instart mode and reloads the page from installed files.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebResourceResponse;

import com.brivorio.android.lepton.host.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentInstartTest {

	@Test
	public void instartShowsThePageFromTheServerAnswersItsRequestsOnDemandThenReloadsItInstalled() throws Exception {
		ContentFolder c = new ContentFolder();
		c.manifest(c.file("index.html", "<html></html>") + "live extras\n" + c.file("live/a.txt", "a"));
		c.file("img/extra.png", "not listed");
		// Just over 4 MB and not in the manifest, so no size is listed for it.
		byte[] big = new byte[4 * 1024 * 1024 + 100];
		c.file("img/big.bin", big);
		c.file("img/t.ktx", "texture");
		Host host = Host.start(c.dir, Collections.singletonMap("INSTART_ENABLED", "true"));
		String server = host.server.getBaseUrl();
		assertTrue(host.waitForPage("loaded " + server + "/index.html", 30));
		assertEquals(server, UI.DOCUMENT_BASE_URI);
		WebResourceResponse r = shadowOf(UI.webView).getWebViewClient().shouldInterceptRequest(UI.webView, server + "/img/extra.png");
		assertEquals("image/png", r.getMimeType());
		assertEquals("not listed", new String(r.getData().readAllBytes()));
		// The server's request log shows that extra.png was fetched from the server on demand.
		assertTrue(host.server.requests.contains("/img/extra.png"));
		// a file the manifest gives no size is read whole; a progressive texture without its lo-res JPEG comes itself
		assertEquals(big.length, ContentManagerQS.loadFileBytes("img/big.bin", true).length);
		Lepton.PROGRESSIVE_TEXTURES = true;
		assertEquals("texture", new String(ContentManagerQS.loadFileBytes("img/t.ktx", true)));
		Lepton.PROGRESSIVE_TEXTURES = false;

		// Frames run for up to a minute while the background install completes and shows its
		// alert.
		assertTrue(ContentFolder.until(host, 60, () -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		AlertDialog ready = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Now Ready for Offline Use", shadowOf(ready).getMessage().toString());
		ready.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(ContentFolder.installed(host));
		// Instart mode ends after the positive button.
		assertFalse(Lepton.INSTART_MODE);
		assertEquals("a", new String(ContentFolder.installed("live/a.txt")));
		assertTrue(host.waitForPage("loaded file://" + ContentManagerQS.APP_DIR + "/index.html", 10));
		host.stop();
	}
}
