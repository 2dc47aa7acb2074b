/*
 * Tests VR images in VR client mode. With Bluetooth enabled, the connection menu is the VR dialog,
 * and a click aimed far above it leaves it as it is. Page commands then create a spherical
 * panorama and a flat label, move the label, and delete the panorama. Each command goes through
 * `host.exec` and takes effect on the next frame. A second test builds an `EquiRectMesh` directly
 * to check texture coordinates on a padded texture.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import com.brivorio.android.lepton.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VRPanelsTest {

	/**
	 * This is a linear search by id, with null when there is no match, so a deleted image reads as
	 * null.
	 */
	private static LeptonVRImage image(String id) {
		for (LeptonVRImage image : LeptonVRImage.images) if (image.id.equals(id)) return image;
		return null;
	}

	@Test
	public void connectionMenuAndPageImagesInVR() throws Exception {
		Host host = VRClientHelper.start("BLUETOOTH_ENABLED=true");
		LeptonVRImage menu = LeptonVRDialog.dialog;
		assertSame(Bluetooth.MENU.CONNECTION_MENU_MODE, Bluetooth.menu);
		assertSame(menu, image(LeptonVRDialog.dialogName));
		assertEquals(2, menu.sensors.size());
		host.frame();
		// A width above zero means the menu's bitmap was uploaded on that frame.
		assertTrue(menu.material.texture.width > 0); // drawn: its bitmap went to the GPU

		// a click that misses the menu (looking far up) picks nothing
		VRClientHelper.click(host, 30);
		assertSame(menu, LeptonVRDialog.dialog);
		assertSame(Bluetooth.MENU.CONNECTION_MENU_MODE, Bluetooth.menu);

		// These are the pipe-separated trailing fields shared by both `createVRImage` calls below.
		String rest = "|undefined|undefined|undefined|undefined|undefined|undefined|undefined|undefined|true";
		host.exec("createVRImage|360|pano|panoMat|undefined|undefined|camera|90|0|2000" + rest);
		host.exec("createVRImage|hud|label|labelMat|200|100|camera|30|10|800" + rest);
		host.exec("setVRImagePosition|label|-30|undefined|400|undefined|undefined");
		host.frame();
		LeptonVRImage pano = image("pano"), label = image("label");
		assertEquals(5040 * 3, pano.vertexCount);
		assertTrue(pano.spherical && pano.inner);
		assertEquals(6, label.vertexCount);
		// The label was created with 30, 10 and 800. Here theta becomes -30 and distance becomes
		// 400, while the "undefined" in phi's place keeps 10.
		assertEquals(-30, label.theta, 0);
		assertEquals(10, label.phi, 0);
		assertEquals(400, label.distance, 0);
		host.exec("deleteVRImage|pano");
		host.frame();
		assertNull(image("pano"));
		// The test still holds the removed object, whose `deleted` flag records the removal.
		assertTrue(pano.deleted);
		assertNotNull(image("label"));
		host.stop();
	}

	@Test
	public void aPanoramaOnPartOfItsTextureIsMirroredWithinThatPart() {
		LeptonVRImage image = new LeptonVRImage();
		image.inner = true;
		// 0.75 is the used fraction of the texture's width.
		image.onPOT_W = 0.75f; // the image fills the left three quarters of a padded texture
		float[] mesh = new EquiRectMesh(image).mesh;
		// Vertices are 8 floats apart and u is the fourth of them, so i steps from 3 by 8. Every u
		// must stay within the image's 0 to 0.75.
		for (int i = 3; i < EquiRectMesh.vcnt * 8; i += 8) assertTrue("u " + mesh[i], mesh[i] >= 0 && mesh[i] <= 0.75f);
	}
}
