package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.opengl.Matrix;

import com.brivorio.android.lepton.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class EmulatedVRTest {

	/** Rotation vectors of a phone held upright, its camera facing north or east. */
	static final float H = (float) Math.sqrt(0.5);
	static final float[] NORTH = { H, 0, 0 }, EAST = { 0.5f, -0.5f, -0.5f };

	@Test
	public void rotationSensorTurnsTheViewAndYesEntersRealVR() throws Exception {
		Host host = Host.start(null, Map.of("DAYDREAM_DEVICE", "true", "ALLOW_DAYDREAM_DEVICE", "true"));
		Files.write(new File(ContentManagerQS.APP_DIR, "m.xml").toPath(), "<model><object id=\"scene\"/></model>".getBytes());
		host.exec("loadModel|m.xml");
		host.exec("initVREmulation");
		host.frame();
		assertTrue(Host.page().contains("lepton.fireEvent(\"vrDisplayOn(true,EVR)\");"));
		float[] orbit = new float[16], turned = new float[16];
		LeptonView.CAMERA.getViewMatrix(orbit);
		// recentered facing east, the phone looks the way the orbit camera looks
		host.rotationVector(EAST);
		host.exec("resetVREmulation");
		host.frame();
		assertArrayEquals(orbit, Lepton.MODELVIEW_MATRIX, 1e-4f);
		// turned left by 90 degrees: what was to the left is ahead
		host.rotationVector(NORTH);
		host.frame();
		Matrix.setRotateM(turned, 0, -90, 0, 1, 0);
		Matrix.multiplyMM(turned, 0, turned, 0, orbit, 0);
		assertArrayEquals(turned, Lepton.MODELVIEW_MATRIX, 1e-4f);
		host.exec("resetVREmulation");
		host.frame();
		assertArrayEquals(orbit, Lepton.MODELVIEW_MATRIX, 1e-4f);

		// started again, the emulation listens once; real VR stops it
		ShadowSensorManager sensors = shadowOf((SensorManager) Lepton.activity.getSystemService(Context.SENSOR_SERVICE));
		LeptonVREmulation.start();
		assertEquals(1, sensors.getListeners().size());
		assertTrue(host.dialog("yes"));
		host.idle();
		assertFalse(LeptonRenderer.VR_EMULATION_ORI);
		assertTrue(sensors.getListeners().isEmpty());
		assertTrue(VR.ACTIVE);
		assertNotNull(VR_Activity.activity);
		host.stop();
	}
}
