/*
 * Checks screen recording from the page's commands: a refused consent leaves it off and asks again
 * next time, an accepted one records to a virtual display, and stopping writes an MP4 into DCIM,
 * releases the display and broadcasts a media scan. A later capture reuses the kept consent, and
 * gotoGallery opens a viewer.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Environment;

import com.brivorio.android.lepton.host.Host;
import com.brivorio.android.lepton.host.ShadowScreenCapture;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreenRecordingTest {

	@Test
	public void recordsAfterConsentIntoDCIMAndHandsTheFileToTheGallery() throws Exception {
		Host host = Host.start(null, null);
		DisplayManager displays = Lepton.activity.getSystemService(DisplayManager.class);
		host.exec("startVideoCapture|4000");
		assertTrue(ShadowScreenCapture.answerConsent(Lepton.activity, false));
		assertFalse(VideoRecorder.RECORDING);
		host.exec("startVideoCapture|4000");
		assertTrue("asked again", ShadowScreenCapture.answerConsent(Lepton.activity, true));
		assertTrue(VideoRecorder.RECORDING);
		// The second display is the recording's virtual display, 540 pixels wide; stopping must
		// remove it.
		assertEquals(540, displays.getDisplays()[1].getWidth());
		host.run(0.5);
		host.exec("stopVideoCapture");
		assertFalse(VideoRecorder.RECORDING);
		assertEquals("display released", 1, displays.getDisplays().length);

		File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).listFiles();
		assertEquals(1, files.length);
		// AR_ then eight and six digits, then .mp4.
		assertTrue(files[0].getName().matches("AR_\\d{8}_\\d{6}\\.mp4"));
		assertTrue(files[0].length() >= 5000);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last broadcast must be the media scan of the new file.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(Uri.fromFile(files[0]), scan.getData());

		host.exec("startVideoCapture|4000");
		// No consent screen is started this time, yet recording begins.
		assertNull("consent kept", shadowOf(Lepton.activity).getNextStartedActivityForResult());
		assertTrue(VideoRecorder.RECORDING);
		host.run(0.2);
		host.exec("stopVideoCapture");
		host.exec("gotoGallery");
		assertEquals(Intent.ACTION_VIEW, shadowOf(Lepton.activity).getNextStartedActivity().getAction());
		host.stop();
	}
}
