package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.brivorio.android.lepton.host.Host;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ContentErrorsTest {

	@Test
	public void missingFileAndWrongMD5AreReportedAfterTheInstall() throws Exception {
		ContentFolder c = new ContentFolder();
		String missing = c.file("missing.txt", "gone");
		new java.io.File(c.dir, "missing.txt").delete();
		c.manifest(c.file("index.html", "<html></html>") + missing + "bad.txt 0123456789abcdef0123456789abcdef\n3.\n");
		c.file("bad.txt", "bad");
		Host host = Host.start(c.dir, Collections.singletonMap("ACTUAL_MD5", "true"));
		assertTrue(ContentFolder.installed(host));
		host.idle();

		String report = ContentManagerQS.ERROR_MAIL_TEXT;
		assertTrue(report, report.contains("File Name: " + ContentManagerQS.BASE_URL + "/missing.txt\nHTTP Status Code: 404\n"));
		assertTrue(report, report.contains("File Name: " + ContentManagerQS.BASE_URL + "/bad.txt\nHTTP Status Code: 200\nActual MD5 is inconsistent"));
		assertFalse(report, report.contains("index.html"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("A serious error occurred connecting to the content servers.", shadowOf(dialog).getMessage().toString());
		host.stop();
	}
}
