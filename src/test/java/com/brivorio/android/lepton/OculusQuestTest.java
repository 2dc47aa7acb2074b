/*
 * Runs the app as a Quest headset with a one-object model, records which eye each frame draws, and
 * checks that the eyes alternate and take their view and projection from the headset. It then
 * drives the controller: a press while vibration is requested, then two buttons held together,
 * which must unload the model only after more than five seconds and bring back the connection
 * menu. passes is filled on the GL thread and read by the test thread, so each access locks it.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import com.brivorio.android.lepton.host.Host;
import com.brivorio.android.lepton.host.QuestController;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OculusQuestTest {

	static final List<Integer> passes = new ArrayList<Integer>();

	/** Notes the eye of every frame the renderer draws. */
	static void recordPasses() {
		// After recording, the task queues itself again, so one entry is added per run until the
		// test ends.
		LeptonRenderer.runOnGLThread(() -> {
			synchronized (passes) {
				passes.add(VR.stereoPass);
			}
			recordPasses();
		});
	}

	@Test
	public void questRendersBothEyesAndRestartsOnAAndBHeld() throws Exception {
		Host host = Host.start(null, Map.of("OCULUS_DEVICE", "true"));
		Files.write(new File(ContentManagerQS.APP_DIR, "m.xml").toPath(), "<model mm=\"1000\"><object id=\"scene\"/></model>".getBytes());
		host.exec("loadModel|m.xml");
		assertTrue(host.waitForPage("modelLoaded('m.xml')", 20));
		recordPasses();
		VRClientHelper.until(host, () -> {
			synchronized (passes) {
				return passes.size() > 10;
			}
		}, 10);
		synchronized (passes) {
			// Each pass must be the other eye of the one before: 1 - 0 gives 1 and 1 - 1 gives 0,
			// so the list must read 0, 1, 0, 1 or 1, 0, 1, 0.
			for (int i = 1; i < passes.size(); i++) assertEquals(1 - passes.get(i - 1), (int) passes.get(i));
		}
		// each eye's view (half the IPD to the side) and projection come from the headset
		assertEquals(0.032f, Math.abs(Lepton.MODELVIEW_MATRIX[12]), 1e-4f);
		assertEquals(-1, Lepton.PROJECTION_MATRIX[10], 0.01f);
		assertTrue(Lepton.PROJECTION_MATRIX[14] < 0);

		host.exec("vibrateController|0.5");
		boolean[] buttons = new boolean[7];
		buttons[0] = true;
		QuestController.press(buttons);
		VRClientHelper.until(host, () -> ControllerModel.VIBRATES && VR_Controller.controller.clickButtonState, 10);

		buttons[5] = buttons[6] = true;
		QuestController.press(buttons);
		long pressed = System.nanoTime();
		while (Lepton.MODEL != null && System.nanoTime() - pressed < 15e9) host.run(0.1);
		assertNull(Lepton.MODEL);
		assertTrue(System.nanoTime() - pressed > 5e9);
		assertTrue(Lepton.BLUETOOTH_ENABLED);
		// the restart brings back the connection menu, built on a later frame
		while (Bluetooth.menu != Bluetooth.MENU.CONNECTION_MENU_MODE && System.nanoTime() - pressed < 20e9) host.run(0.1);
		assertEquals(Bluetooth.MENU.CONNECTION_MENU_MODE, Bluetooth.menu);
		host.stop();
	}
}
