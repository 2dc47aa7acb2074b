/*
 * Installs a manifest with one file the server lacks and one whose listed MD5 is wrong, starting
 * offline with ACTUAL_MD5 on. It checks that the install asks for a network, goes on once it
 * returns and finishes. Both failures, a 404 and an MD5 mismatch, must appear in the error mail
 * text and an alert, while the good index.html is left out. A texture manifest that fails to load
 * then falls back to the primary one.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.brivorio.android.lepton.host.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentErrorsTest {

	@Test
	public void missingFileAndWrongMD5AreReportedAfterTheInstall() throws Exception {
		ContentFolder c = new ContentFolder();
		String missing = c.file("missing.txt", "gone");
		// The manifest lines were taken before the delete, so missing.txt is listed with a real
		// MD5 and size, but the server answers 404.
		new java.io.File(c.dir, "missing.txt").delete();
		// bad.txt is listed with a made-up MD5 and size 3, matching the three bytes written next,
		// so only its checksum fails.
		c.manifest(c.file("index.html", "<html></html>") + missing + "bad.txt 0123456789abcdef0123456789abcdef\n3.\n");
		c.file("bad.txt", "bad");
		ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo wifi = cm.getActiveNetworkInfo();
		// No active network makes the app ask to connect before fetching; the Wi-Fi info is saved
		// so it can be put back.
		shadowOf(cm).setActiveNetworkInfo(null);
		Host host = Host.start(c.dir, Collections.singletonMap("ACTUAL_MD5", "true"));
		// offline: the app asks to connect before it fetches, and goes on once the connection is back
		assertTrue(ContentFolder.until(host, 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
		host.run(2);
		// Restoring the saved network info lets the waiting install go on.
		shadowOf(cm).setActiveNetworkInfo(wifi);
		assertTrue(ContentFolder.installed(host));
		host.idle();

		String report = ContentManagerQS.ERROR_MAIL_TEXT;
		assertTrue(report, report.contains("File Name: " + ContentManagerQS.BASE_URL + "/missing.txt\nHTTP Status Code: 404\n"));
		assertTrue(report, report.contains("File Name: " + ContentManagerQS.BASE_URL + "/bad.txt\nHTTP Status Code: 200\nActual MD5 is inconsistent"));
		assertFalse(report, report.contains("index.html"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("A serious error occurred connecting to the content servers.", shadowOf(dialog).getMessage().toString());

		// a texture manifest that can't be fetched falls back to the primary one
		Lepton.USE_COMPRESSED_TEXTURES = true;
		// The texture manifest is not served, so loading it remotely fails.
		ContentManagerQS.MANIFEST = ContentManagerQS.MANIFEST_KTX;
		ContentManagerQS.thisContentManager.loadRemoteManifest();
		assertEquals(ContentManagerQS.MANIFEST_PRIMARY, ContentManagerQS.MANIFEST);
		host.stop();
	}
}
