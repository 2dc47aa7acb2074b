/*
 * Drives the app through the page's command strings on the hand-made model and checks the results
 * in object transforms, alpha, materials, triangle counts and the lines sent back to the page.
 * Commands are queued with exec and take effect once a frame is drawn, so each check follows a
 * frame or run. Animated commands are checked part way through and after their callback reaches
 * the page. The private helpers recompute from the model what the app should report: a Collada
 * rotate angle and the pixel of an object's point.
 */
package com.brivorio.android.lepton;

import static com.brivorio.android.lepton.ModelFixture.object;
import static org.junit.Assert.*;

import android.opengl.Matrix;

import com.brivorio.android.lepton.host.Host;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

	@Test
	public void objectsAreMovedTurnedFadedScaledCopiedAndBoxed() throws Exception {
		Host host = ModelFixture.start();
		host.exec("copyObject|body|body2");
		host.exec("setPosition|lid|1|2|3");
		host.exec("setOrientation|lid|90|0|0");
		host.exec("setAlpha|lid|0.5");
		host.exec("setScale|lid|2|2|2");
		host.exec("boxObjectTex|box|boxmat|4|2|wood.png|undefined|undefined|2|1|false");
		host.exec("boxObject|label|200|100|0|0|1|1|1|1|Hi|sans-serif|20");
		// setPosition dropped lid's Collada list, and a box has none: both calls are refused
		host.exec("getColladaTranslate|lid");
		host.exec("setColladaRotate|box|90|undefined|undefined|undefined|undefined|undefined");
		host.frame();
		assertFalse(page("console.error"));
		float[] m = object("body").worldTransform.clone();
		Matrix.translateM(m, 0, 1, 2, 3);
		// The expected lid matrix applies body's transform, then the new position, the 90 degree
		// turn about y and the scale, in that order.
		Matrix.rotateM(m, 0, 90, 0, 1, 0);
		Matrix.scaleM(m, 0, 2, 2, 2);
		assertArrayEquals(m, object("lid").worldTransform, 1e-4f);
		assertEquals(0.5f, object("lid").effectiveAlpha, 0);
		assertArrayEquals(object("body").worldTransform, object("body2").worldTransform, 0);
		// Copying body copies its child lid as lid_Clone_0, which sits under body2 as lid sits
		// under body.
		assertArrayEquals(object("lid_Clone_0").worldTransform, ModelFixture.lidOf(object("body2")), 1e-4f);
		assertTrue(Arrays.asList(Lepton.SCENE.children).containsAll(Arrays.asList(object("box"), object("label"))));
		// opaque: body's and body2's wood triangles, lid_Clone_0, the tube, box's two; alpha
		// pass: both glass triangles, the fading lid and label's two (its text bitmap has alpha)
		assertEquals(3 + 48 + 2, Lepton.TRI_COUNT);
		// 3 is the two glass triangles plus the half-faded lid's triangle; 2 is label's quad.
		assertEquals(3 + 2, Lepton.ALPHA_TRI_COUNT);
		host.stop();
	}

	@Test
	public void colladaAnimationsRunOverFramesQueueAndCallBackOnce() throws Exception {
		Host host = ModelFixture.start();
		// Body turns 90 degrees over 1 s and moves to (4, 5, 6) over 0.8 s; 0.15 s later the angle
		// must lie strictly between start and end.
		host.exec("setColladaRotate|body|90|undefined|undefined|1|ease-in-out|rotated");
		host.exec("setColladaTranslate|body|4|5|6|0.8|ease-out|moved");
		host.run(0.15);
		float theta = angle(object("body"), 1);
		assertTrue("theta " + theta, theta > 0 && theta < 90);
		// These calls queue behind the running ones and reuse the callback names, yet each name
		// must reach the page only once.
		host.exec("setColladaRotate|body|undefined|undefined|45|0.2|linear|rotated");
		host.exec("setColladaTranslate|body|undefined|0|undefined|0.2|undefined|moved");
		assertTrue(host.waitForPage("rotated('body')", 10) && host.waitForPage("moved('body')", 10));
		host.run(0.2);
		assertEquals(1, Collections.frequency(Host.page(), "rotated('body');"));
		assertEquals(1, Collections.frequency(Host.page(), "moved('body');"));
		// Expected: translate (4, 0, 6), since the second translate set only y to 0, then 45
		// degrees about z and the earlier 90 about y.
		float[] m = Lepton.SCENE.worldTransform.clone();
		Matrix.translateM(m, 0, 4, 0, 6);
		Matrix.rotateM(m, 0, 45, 0, 0, 1);
		Matrix.rotateM(m, 0, 90, 0, 1, 0);
		assertArrayEquals(m, object("body").worldTransform, 1e-4f);
		host.exec("getColladaTranslate|body");
		host.frame();
		assertTrue(Host.page().contains("body(4.0,0.0,6.0);"));
		assertFalse(page("console.error"));
		host.exec("incrColladaRotate|body|undefined|undefined|15|0.1|undefined|turned");
		assertTrue(host.waitForPage("turned('body')", 10));
		// The increment adds 15 to the 45 degree z rotate, giving 60.
		assertEquals(60, angle(object("body"), 2), 1e-3);
		// a step with no easing runs linearly, also after an eased one
		host.exec("incrColladaTranslate|body|100|undefined|undefined|10|undefined|undefined");
		host.run(0.3);
		ColladaTransform t = object("body").transforms.get(0);
		// Linear progress: after 0.3 s of a 10 s step, x is about 4 + 100 * 0.3 / 10 = 7; the
		// tolerance allows for frame timing.
		assertEquals(4 + 100 * (LeptonRenderer.FRAME_START_TIME - t.startAnimationTime) / t.duration, t.vector[0], 0.05);
		host.exec("stopColladaAnimations|body");

		// a matrix transform survives a change and a reset
		host.exec("setColladaScale|lid|2|2|2|undefined|undefined|undefined");
		host.frame();
		host.exec("resetColladaTransforms|lid");
		host.frame();
		// Back to body plus 5 up: the scale is gone and lid's matrix is kept.
		assertArrayEquals(ModelFixture.lidOf(object("body")), object("lid").worldTransform, 1e-4f);
		assertFalse(page("console.error"));
		host.stop();
	}

	@Test
	public void sequencesSetTheWaypointStateAndComeFromJson() throws Exception {
		Host host = ModelFixture.boot();
		// pivX on tube lets the later hide sequence show that waypoints without a pivot leave it
		// as it is.
		ModelFixture.load(host, "model", ModelFixture.XML.replace("<object id=\"tube\"", "<object id=\"tube\" pivX=\"1\""));
		// Half way along door (5 of 10), lid's y goes from 0 towards 4, giving 2, on top of its
		// matrix's 5; alpha is halfway from 1 to 0.5, giving 0.75.
		host.exec("setSequenceP|door|5");
		host.frame();
		float[] m = object("body").worldTransform.clone();
		Matrix.translateM(m, 0, 0, 2 + 5, 0);
		assertArrayEquals(m, object("lid").worldTransform, 1e-4f);
		assertEquals(0.75f, object("lid").effectiveAlpha, 1e-6);
		// No waypoint reached yet, so door reports an empty id; at 10 it reaches open.
		assertTrue(Host.page().contains("door='';"));
		host.exec("setSequenceP|door|10");
		host.frame();
		assertTrue(Host.page().contains("door='open';"));

		host.exec("addSequence|{\"id\":\"hide\",\"object\":\"tube\",\"waypoint\":[{\"id\":\"shown\",\"wp\":0,\"alpha\":1},{\"id\":\"hidden\",\"wp\":1,\"alpha\":0}]}");
		host.exec("setSequenceP|hide|1");
		host.frame();
		assertEquals(0, object("tube").effectiveAlpha, 0);
		assertTrue(Host.page().contains("hide='hidden';"));
		assertEquals(1, object("tube").pivX, 0); // its waypoints give no pivot

		// door with tracks 1, which the model lacks, and 2: door and track 2 still run
		String track = "<sequence id=\"door_Track_2\" object=\"body\" length=\"2\"><waypoint id=\"closed\" wp=\"0\" mask=\"8\"/>"
			+ "<waypoint id=\"open\" wp=\"10\" mask=\"8\" alpha=\"0.5\"/></sequence></model>";
		// num-tracks 3 asks for door_Track_1 and door_Track_2, but only track 2 is in the model.
		ModelFixture.load(host, "tracks", ModelFixture.XML.replace("length=\"2\"", "length=\"2\" num-tracks=\"3\"").replace("</model>", track));
		int from = Host.page().size();
		host.exec("setSequenceP|door|10");
		host.exec("setSequenceID|door|closed");
		host.frame();
		// Each command reports door, then its track, in command order.
		assertEquals(Arrays.asList("door='open';", "door_Track_2='open';", "door='closed';", "door_Track_2='closed';"),
			Host.page().subList(from, Host.page().size()));
		host.stop();
	}

	@Test
	public void materialPropertiesUnknownNamesAndTrackedHotspotsReachThePage() throws Exception {
		Host host = ModelFixture.start();
		host.exec("setMaterialProp|glass|#ff0000|1|undefined|undefined|undefined|undefined");
		host.exec("setMaterialProp|steel|#ff0000|1|undefined|undefined|undefined|undefined");
		host.exec("addTrackedHotspot|h0|nothing|0|0|0");
		host.exec("showImageTexture|glass|wood.png");
		host.exec("setMaterialBackface|glass|false");
		host.frame();
		LeptonMaterial glass = Lepton.MODEL.materialsByName.get("glass");
		// #ff0000 with alpha 1 gives red, green and blue 1, 0, 0 and alpha 1.
		assertArrayEquals(new float[] { 1, 0, 0, 1 }, new float[] { glass.r, glass.g, glass.b, glass.alpha }, 0);
		assertSame(Lepton.MODEL.materialsByName.get("wood").texture, glass.texture);
		assertFalse(glass.backface);
		// Glass is now opaque, so nothing is drawn in the alpha pass.
		assertEquals(0, Lepton.ALPHA_TRI_COUNT);
		assertTrue(page("console.error(\"setMaterialProp: Material steel not found\")"));
		assertTrue(page("console.error(\"addTrackedHotspot: object nothing not found\")"));

		host.exec("trackHotspot|h1|lid|0|0|0");
		host.exec("addTrackedHotspot|h2|body|2|2|1");
		host.frame();
		assertTrue(Host.page().contains("lepton.fireEvent(\"trackHotspot('h1'," + screen(object("lid"), 0, 0, 0) + ")\");"));
		// trackHotspot reports 'id',x,y while trackedHotspots puts id and coordinates in one
		// string separated by spaces.
		assertTrue(Host.page().contains("lepton.fireEvent(\"trackedHotspots('h2 " + screen(object("body"), 2, 2, 1).replace(',', ' ') + "')\");"));
		host.stop();
	}

	@Test
	public void aWideModelFitsThePortraitViewAndItsCommandsKeepTheFramesGoing() throws Exception {
		Host host = ModelFixture.boot();
		// lid 8 to the right of body instead of 5 up: the model is five times wider than high
		ModelFixture.load(host, "model", ModelFixture.XML.replace("1 0 0 0 0 1 0 5", "1 0 0 8 0 1 0 0"));
		host.exec("trackHotspot|h|lid|0|1|0");
		host.frame();
		host.exec("trackHotspot|undefined");
		host.exec("addTrackedHotspot|left|body|0|0|0");
		host.exec("addTrackedHotspot|right|lid|1|0|0");
		host.exec("vibrateController|0.5"); // a phone has no controller
		host.frame();
		// reported after trackHotspot stopped, both ends in the view
		assertTrue(Host.page().stream().anyMatch(s -> s.contains("trackedHotspots('left ") && s.contains(" right ")));
		host.exec("setColladaRotate|lid|90|undefined|undefined|0.1|undefined|turned"); // lid's Collada list holds a matrix
		assertTrue(host.waitForPage("turned('lid')", 10));
		host.frame();
		float[] m = object("body").worldTransform.clone();
		Matrix.rotateM(m, 0, 90, 0, 1, 0);
		// The Collada rotate is applied before lid's matrix, so the chain is body, a 90 degree
		// turn about y, then the move of 8 in x.
		Matrix.translateM(m, 0, 8, 0, 0);
		assertArrayEquals(m, object("lid").worldTransform, 1e-4f);
		assertFalse(page("console.error"));
		host.stop();
	}

	/** The rotation angle of the object's Collada rotate about the given axis. */
	private static float angle(LeptonObject o, int axis) {
		// Takes the first rotate whose axis component at that index is exactly 1 and returns its
		// angle in vector[3]; NaN when none matches.
		for (ColladaTransform t : o.transforms) if (t.type.equals("rotate") && t.vector[axis] == 1) return t.vector[3];
		return Float.NaN;
	}

	/** "x,y": the pixel of the object's point (x, y, z), y from the top. */
	private static String screen(LeptonObject o, float x, float y, float z) {
		float[] mvp = new float[16], p = new float[4];
		Matrix.multiplyMM(mvp, 0, Lepton.PROJECTION_MATRIX, 0, o.worldTransform, 0);
		Matrix.multiplyMV(p, 0, mvp, 0, new float[] { x, y, z, 1 }, 0);
		// Maps normalized x from -1..1 to 0..WIDTH pixels; y is flipped so rows count from the
		// top, then shifted by one.
		int sx = Math.round((p[0] / p[3] + 1) / 2 * Host.WIDTH);
		int sy = Host.HEIGHT - Math.round((p[1] / p[3] + 1) / 2 * Host.HEIGHT) + 1;
		// Cast to float so each number prints with .0, as in the page lines it is compared with.
		return (float) sx + "," + (float) sy;
	}

	private static boolean page(String text) {
		for (String s : Host.page()) if (s.contains(text)) return true;
		return false;
	}
}
