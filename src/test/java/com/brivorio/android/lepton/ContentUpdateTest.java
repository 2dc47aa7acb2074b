/*
 * Installs a manifest, then serves a newer one in which only data/a.txt has changed. Resuming the
 * app finds the newer manifest and fires updateAvailable. initiateUpdate then fetches just that
 * file into Root2 and removes Root1, and unchanged and live files carry over. MD5 checking is
 * switched on for the update.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import com.brivorio.android.lepton.host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentUpdateTest {

	@Test
	public void newerManifestIsAnnouncedAndThePagesUpdateRefetchesOnlyTheChangedFile() throws Exception {
		ContentFolder c = new ContentFolder();
		String same = c.file("index.html", "<html>v1</html>") + c.file("b.txt", "same");
		String live = "live extras\n" + c.file("live/c.txt", "live");
		c.manifest(same + c.file("data/a.txt", "old") + live);
		// Sets the incremental update check interval to zero minutes for this run.
		Host host = Host.start(c.dir, Collections.singletonMap("CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES", "0"));
		assertTrue(ContentFolder.installed(host));
		assertTrue(ContentManagerQS.APP_DIR.endsWith("/Root1"));
		assertFalse(Lepton.ACTUAL_MD5);

		c.manifest(same + c.file("data/a.txt", "new") + live);
		// A modification time a minute ahead makes the served manifest newer than the installed
		// one.
		new File(c.dir, "manifest.txt").setLastModified(System.currentTimeMillis() + 60000);
		host.activity.pause().resume(); // the app comes back to the front
		assertTrue(host.waitForPage("lepton.fireEvent(\"updateAvailable\")", 30));

		int before = host.server.requests.size();
		host.exec("initiateUpdate");
		assertTrue(ContentFolder.installed(host));
		List<String> fetched = new ArrayList<String>();
		// Manifest requests are skipped, so only content files fetched by the update remain.
		for (String path : host.server.requests.subList(before, host.server.requests.size()))
			if (!path.startsWith("/manifest")) fetched.add(path);
		assertEquals(Collections.singletonList("/data/a.txt"), fetched);
		assertTrue(ContentManagerQS.APP_DIR.endsWith("/Root2"));
		// The update installs into a fresh root and deletes the previous one.
		assertFalse(new File(ContentManagerQS.BASE_DIR, "Root1").exists());
		assertEquals("new", new String(ContentFolder.installed("data/a.txt")));
		assertEquals("same", new String(ContentFolder.installed("b.txt")));
		assertEquals("live", new String(ContentFolder.installed("live/c.txt")));
		// The old file's MD5 companion does not carry into the new root.
		assertFalse(new File(ContentManagerQS.APP_DIR, "data/" + ContentFolder.md5("old".getBytes()) + "*a.txt").exists());
		assertTrue(Lepton.ACTUAL_MD5); // an update asked for from a server other than the cloud checks MD5s
		assertTrue(host.waitForPage("loaded file://" + ContentManagerQS.APP_DIR + "/index.html", 10));
		host.stop();
	}
}
