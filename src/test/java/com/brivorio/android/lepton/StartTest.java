/*
 * Starts the app with no content and no settings, then checks what `Host.start` leaves in the
 * app's static fields. These are the launcher activity, the WebView and its JavaScript interface,
 * a `LeptonRenderer`, the started content service, and the compression check. Then it stops.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import com.brivorio.android.lepton.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void startCreatesPageGLViewAndContentService() throws Exception {
		// With null content, no content server runs and the intent carries no `BASE_URL`.
		Host host = Host.start(null, null);
		assertSame(Lepton.activity, host.activity.get());
		assertNotNull(UI.webView);
		assertNotNull(UI.thisJSInterface);
		assertTrue(Lepton.renderer instanceof LeptonRenderer);
		assertNotNull(host.service);
		assertSame(host.service, ContentManagerQS.thisContentManager);
		assertTrue(Lepton.SUPPORTED_COMPRESSION_DETERMINED);
		host.stop();
	}
}
