/*
 * Builds a content folder whose manifest holds required files and optional, secure and live
 * segments, starts the app against a local server, and checks segment state, which files were
 * requested, the manifest entries kept and the required byte total.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import com.brivorio.android.lepton.host.Host;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManifestRulesTest {

	@Test
	public void segmentsSecureSizeLinesAndGeometryBins() throws Exception {
		ContentFolder c = new ContentFolder();
		// m/ holds geometry.bin and mesh.bin next to geometry_raw.bin so the folder rule can drop
		// both; n/ has no raw file, so its mesh.bin stays.
		String required = c.file("index.html", "<html></html>") + c.file("m/geometry.bin", "geo") + c.file("m/geometry_raw.bin", "raw!")
			+ c.file("m/mesh.bin", "mesh") + c.file("n/mesh.bin", "n mesh");
		c.manifest(required + "optional open\n" + c.file("o/a.txt", "a") + "secure\n" + "optional locked\n" + c.file("s/b.txt", "b")
			+ "live now\n" + c.file("l/c.txt", "c"));
		int port;
		// Port 0 gets a free port from the system; the socket closes at the end of the try so the
		// host can bind that port itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// BASE_CLOUD_URL points at the host's own port, so downloads go to the server whose
		// request list is checked below.
		Host host = Host.start(c.dir, port, Collections.singletonMap("BASE_CLOUD_URL", "http://127.0.0.1:" + port));
		assertTrue(ContentFolder.installed(host));

		// segments: optional ones stay unasked (-1) and unfetched; live ones install; "secure" marks later optional segments
		assertEquals(-1f, LiveSegments.getSegmentStatus("open"), 0);
		assertEquals(-1f, LiveSegments.getSegmentStatus("locked"), 0);
		assertEquals(1f, LiveSegments.getSegmentStatus("now"), 0);
		assertFalse(LiveSegments.isSegmentSecure("open"));
		assertTrue(LiveSegments.isSegmentSecure("locked"));
		assertFalse(LiveSegments.isSegmentSecure("now"));
		assertFalse(host.server.requests.contains("/o/a.txt") || host.server.requests.contains("/s/b.txt"));
		// size lines: "<bytes>." after a file
		ContentManagerQS cm = ContentManagerQS.thisContentManager;
		assertEquals(13, cm.manifestHashtable.get("index.html").fileLengthFromManifest);
		// 13 bytes of index.html, 4 of geometry_raw.bin and 6 of n/mesh.bin; the dropped .bin
		// files and the optional and live files add nothing.
		assertEquals(13 + 4 + 6, ContentManagerQS.requiredCountBytes);
		// .bin rule: geometry_raw.bin replaces geometry.bin of its folder, other .bin files there are left out
		assertTrue(cm.manifestHashtable.containsKey("m/geometry_raw.bin"));
		assertFalse(cm.manifestHashtable.containsKey("m/geometry.bin"));
		assertFalse(cm.manifestHashtable.containsKey("m/mesh.bin"));
		assertTrue(cm.manifestHashtable.containsKey("n/mesh.bin"));
		assertFalse(host.server.requests.contains("/m/geometry.bin") || host.server.requests.contains("/m/mesh.bin"));
		assertEquals("raw!", new String(ContentFolder.installed("m/geometry_raw.bin")));
		host.stop();
	}
}
