/*
 * Enters VR on a model whose scene holds a child seat at x 4, y 5. Each frame must render eye 0
 * and then eye 1, and the VR camera must stand where the orbit camera looked from.
 * setVRCameraPosition places the camera relative to an object: at the origin for a box or the
 * root, offset by the seat's own position for the seat, and unchanged for an unknown id.
 * trackVRCamera must report the head's turn once, or each frame while on, and exitVR must return
 * to the orbit view.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import android.opengl.Matrix;

import com.brivorio.android.lepton.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GoogleVRTest {

	static final List<Integer> passes = new ArrayList<Integer>();

	/** Notes the eye of every frame the renderer draws. */
	static void recordPasses() {
		// Each run queues itself again, so every time the renderer works through its queue one
		// stereo pass is noted.
		LeptonRenderer.runOnGLThread(() -> {
			passes.add(VR.stereoPass);
			recordPasses();
		});
	}

	/**
	 * Where a model point lands in eye space under the current modelview; a length near 0 means
	 * the camera stands at that point.
	 */
	static float[] seen(float x, float y, float z) {
		float[] v = new float[3];
		MatrUtil.multiplyByVec3XYZ(v, Lepton.MODELVIEW_MATRIX, x, y, z);
		return v;
	}

	static double length(float[] v) {
		return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	static List<String> trackEvents() {
		List<String> events = new ArrayList<String>();
		for (String s : Host.page()) if (s.contains("trackVRCamera(")) events.add(s);
		return events;
	}

	@Test
	public void vrDrawsTwoEyesFromTheVRCameraAndTracksTheHead() throws Exception {
		Host host = Host.start(null, null);
		Files.write(new File(ContentManagerQS.APP_DIR, "m.xml").toPath(), "<model mm=\"1000\"><object id=\"scene\"><object id=\"seat\" x=\"4\" y=\"5\"/></object></model>".getBytes());
		host.exec("loadModel|m.xml");
		host.frame();
		LeptonView.CAMERA.theta = 30;
		LeptonView.CAMERA.phi = 10;
		host.exec("enterVR");
		host.frame();
		assertTrue(VR.ACTIVE);
		assertNotNull(VR_Activity.activity);
		recordPasses();
		host.frame();
		host.frame();
		// Two frames, each drawn as two passes, left then right.
		assertEquals(List.of(0, 1, 0, 1), passes);
		// the VR camera stands where the orbit camera looked from, its distance scaled to the eye's field of view
		double d = 2 * 10 * Math.tan(Math.toRadians(45 / 2.0)) / Math.tan(Math.toRadians(45));
		float[] target = seen(0, 0, 0);
		assertEquals(-0.032, target[0], 1e-3);	// right eye: half the IPD to the side
		// A pitch of 10 degrees puts the origin at y = 8.28 times sin 10 degrees, about 1.44, and
		// z about -8.16 ahead.
		assertEquals(d * Math.sin(Math.toRadians(10)), target[1], 1e-3);
		assertEquals(-d * Math.cos(Math.toRadians(10)), target[2], 1e-3);
		// In an OpenGL perspective matrix, -1 at index 11 copies -z into w.
		assertEquals(-1, Lepton.PROJECTION_MATRIX[11], 0);

		host.exec("boxObject|label|200|100|0|0|1|1|1|1|Hi|sans-serif|20");
		host.exec("setVRCameraPosition|label|1|2|3|0"); // relative to a box, at the root's origin
		host.frame();
		assertEquals(0, length(seen(1, 2, 3)), 0.1);
		host.exec("setVRCameraPosition|scene|1|2|3|0");
		host.frame();
		assertEquals(0, length(seen(1, 2, 3)), 0.1);
		host.exec("setVRCameraPosition|seat|1|2|3|0"); // relative to a child of the root
		host.frame();
		// The seat's x 4 and y 5 add to the offset 1, 2, 3, giving 5, 7, 3.
		float[] placed = seen(5, 7, 3);
		assertEquals(0, length(placed), 0.1);

		host.exec("setVRCameraPosition|nosuch|1|2|3|0");
		host.frame();
		assertTrue(Host.page().contains("console.error(\"Object nosuch not found for lepton.setVRCameraPosition\");"));
		// An unknown id is reported to the page and leaves the camera where the seat put it.
		assertArrayEquals(placed, seen(5, 7, 3), 1e-5f);

		float[] head = new float[16];
		// A head turned 30 degrees about the vertical axis.
		Matrix.setRotateM(head, 0, 30, 0, 1, 0);
		host.headView(head);
		host.exec("trackVRCamera|once");
		host.frame();
		host.frame();
		List<String> events = trackEvents();
		assertEquals(1, events.size());
		String[] a = events.get(0).replaceAll(".*trackVRCamera\\(([^)]*)\\).*", "$1").split(",");
		// The fourth and fifth arguments must read 30 and 0.
		assertEquals(30, Float.parseFloat(a[3]), 0.01);
		assertEquals(0, Float.parseFloat(a[4]), 0.01);
		// on: one event a frame until off
		host.exec("trackVRCamera|on");
		host.frame();
		host.frame();
		host.exec("trackVRCamera|off");
		host.frame();
		// Once gave one event, on for two frames adds two, and off stops them: three in all.
		assertEquals(3, trackEvents().size());

		host.exec("exitVR");
		host.frame();
		host.frame();
		assertFalse(VR.ACTIVE);
		assertNull(VR_Activity.activity);
		float[] orbit = new float[16];
		LeptonView.CAMERA.getViewMatrix(orbit);
		// After exiting, the renderer draws from the orbit camera again.
		assertArrayEquals(orbit, Lepton.MODELVIEW_MATRIX, 1e-5f);
		host.stop();
	}
}
