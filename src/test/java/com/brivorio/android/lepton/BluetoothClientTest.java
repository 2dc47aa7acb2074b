/*
 * Drives the VR client's Bluetooth menu through an emulated adapter and a test Bluetooth VR
 * server. With the adapter off, the rescan menu shows. With no server, a scan ends in the rescan
 * menu again. Once a server exists, a scan lists it and a click connects, which leads to the model
 * being loaded. Text and binary commands from the server then move an object, and the client's
 * view matrix reaches the server.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.brivorio.android.lepton.host.Host;
import com.brivorio.android.lepton.host.VRServer;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothClientTest {

	@Test
	public void findsServerConnectsFromMenuTakesCommandsAndSendsView() throws Exception {
		Host host = VRClientHelper.start("BLUETOOTH_ENABLED=true");
		// Bluetooth off: the rescan menu; on, with no server: no server, then the rescan menu again
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(false);
		adapter.setBleScanAlwaysAvailable(false);
		VRClientHelper.click(host, 2); // "Connect over Bluetooth", the upper item
		assertSame(Bluetooth.MENU.RESCAN_MENU_MODE, Bluetooth.menu);
		adapter.setEnabled(true);
		VRClientHelper.click(host, 0); // "... RESTART SCAN"
		assertSame(Bluetooth.MENU.NONE, Bluetooth.menu);
		// The scan runs without further clicks, so the test polls until it gives up and the rescan
		// menu returns.
		VRClientHelper.until(host, () -> Bluetooth.menu == Bluetooth.MENU.RESCAN_MENU_MODE, 10);
		// From here a server is advertised, so the next scan ends in the device menu instead.
		VRServer.Bluetooth server = new VRServer.Bluetooth(host.server.getBaseUrl(), "Tablet", "model.xml");
		VRClientHelper.click(host, 0);
		assertSame(Bluetooth.MENU.NONE, Bluetooth.menu);
		VRClientHelper.until(host, () -> Bluetooth.menu == Bluetooth.MENU.DEVICE_MENU_MODE, 30);
		assertEquals(1, LeptonVRDialog.dialog.sensors.size()); // "Connect to Tablet"
		VRClientHelper.click(host, 0);
		// login -> lepton.requestModel -> loadModel|model.xml -> requestSceneState
		VRClientHelper.until(host, () -> server.got("lepton.requestSceneState"), 30);
		assertEquals("model.xml", LeptonRenderer.MODEL_LOADED);
		assertTrue(server.got("lepton.requestModel"));
		LeptonObject box = Lepton.MODEL.objects.get("box");
		server.send("setPosition|box|4|5|6"); // 21 bytes: two notifications
		VRClientHelper.until(host, () -> box.x == 4 && box.y == 5 && box.z == 6, 30);
		// Unlike the text command above, this binary update moves box to 1, 2, 3.
		server.sendPosition(2, 1, 2, 3);
		VRClientHelper.until(host, () -> box.x == 1 && box.y == 2 && box.z == 3, 30);
		// the client's view: command 1 and the view matrix's rows
		float[] view = new float[16];
		LeptonView.CAMERA.getViewMatrix(view);
		VRClientHelper.until(host, () -> {
			// The list is locked while it is iterated so it cannot change mid-scan.
			synchronized (server.received) {
				// A view message is matched by its leading command byte 1. The first big-endian
				// float, at offset 1, must be view[0], and the fourth float, at offset 13, must be
				// view[1], so each row sent holds three floats.
				for (byte[] m : server.received) if (m[0] == 1 && ByteBuffer.wrap(m, 1, 48).getFloat() == view[0] && ByteBuffer.wrap(m).getFloat(13) == view[1]) return true;
			}
			return false;
		}, 30);
		server.stop();
		host.stop();
	}
}
