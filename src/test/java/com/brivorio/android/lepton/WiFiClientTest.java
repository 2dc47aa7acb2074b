/*
 * Connects a VR client to a test WiFi server. The server address arrives as a setting, and a click
 * on the menu's lower item makes the connection. The test waits for the handshake to reach
 * `requestSceneState` with the model loaded. It then checks that both a text `setPosition` and a
 * binary position from the server move the box. Last, it checks that view messages flow, and that
 * in VR consecutive views of a still head are byte-identical.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import com.brivorio.android.lepton.host.Host;
import com.brivorio.android.lepton.host.VRServer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WiFiClientTest {

	@Test
	public void connectOverWiFiFromMenuTakesCommandsAndSendsView() throws Exception {
		VRServer.WiFi server = new VRServer.WiFi("model.xml");
		Host host = VRClientHelper.start("BLUETOOTH_ENABLED=true", "VR_SERVER=" + server.address());
		// A pitch of -2 looks slightly down, at the lower of the menu's items.
		VRClientHelper.click(host, -2); // "Connect over WiFi", the lower item
		assertFalse(Lepton.BLUETOOTH_ENABLED);
		// login -> lepton.requestModel -> loadModel|model.xml -> requestSceneState
		VRClientHelper.until(host, () -> server.got("lepton.requestSceneState"), 30);
		assertEquals("model.xml", LeptonRenderer.MODEL_LOADED);
		server.send("setPosition|box|4|5|6");
		LeptonObject box = Lepton.MODEL.objects.get("box");
		VRClientHelper.until(host, () -> box.x == 4 && box.y == 5 && box.z == 6, 30);
		// The box is expected to move to 7, 8, 9.
		server.sendPosition(2, 7, 8, 9);
		VRClientHelper.until(host, () -> box.x == 7 && box.y == 8 && box.z == 9, 30);
		VRClientHelper.until(host, () -> !views(server).isEmpty(), 30);
		// in VR the view goes once a frame, not once an eye: the views of a still head are the same
		host.exec("enterVR");
		int sent = views(server).size();
		// The wait is for more than four new views beyond the count taken when VR was entered, so
		// the compared pair was sent in VR.
		VRClientHelper.until(host, () -> views(server).size() > sent + 4, 30);
		List<byte[]> views = views(server);
		assertArrayEquals(views.get(views.size() - 2), views.get(views.size() - 1));
		server.stop();
		host.stop();
	}

	/**
	 * Views are the received messages of exactly 50 bytes whose first byte is 1. The list's lock
	 * is held so that a message added meanwhile cannot break the loop.
	 */
	private static List<byte[]> views(VRServer server) {
		List<byte[]> views = new ArrayList<byte[]>();
		synchronized (server.received) {
			for (byte[] m : server.received) if (m[0] == 1 && m.length == 50) views.add(m);
		}
		return views;
	}
}
