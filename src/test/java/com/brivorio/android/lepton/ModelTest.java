package com.brivorio.android.lepton;

import static com.brivorio.android.lepton.ModelFixture.object;
import static org.junit.Assert.*;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.brivorio.android.lepton.host.Host;
import com.brivorio.android.lepton.host.ShadowGPU;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ModelTest {

	@Test
	public void loadsTheModelAndDrawsItsFrames() throws Exception {
		Host host = ModelFixture.start();
		assertTrue(Host.page().contains("lepton.fireEvent(\"modelLoaded('model/model.xml')\");"));
		assertEquals("root", Lepton.SCENE.objID);
		assertEquals(Arrays.asList(object("body"), object("tube")), Arrays.asList(Lepton.SCENE.children));
		assertSame(object("lid"), object("body").children[0]);

		float[] expected = { 0, 0, 0, 0, 1, 0, 0, 1, 2, 0, 0, 1, 1, 0, 0, 1, 0, 2, 1, 0, 0, 0, 0, 1,
			2, 0, 0, 1, 1, 0, 0, 1, 2, 2, 1, 1, 0, 0, 0, 1, 0, 2, 1, 0, 0, 0, 0, 1 };
		float[] decoded = object("body").VERTEX_BUFFER;
		for (int i = 0; i < expected.length; i++) assertEquals("float " + i, expected[i], decoded[i], 1e-4);
		assertEquals(2, Lepton.MODEL.materialsByName.get("wood").texture.width);

		// lid: the view, body's translate (1, 2, 3), then lid's matrix
		float[] body = Lepton.SCENE.worldTransform.clone();
		Matrix.translateM(body, 0, 1, 2, 3);
		assertArrayEquals(body, object("body").worldTransform, 1e-4f);
		assertArrayEquals(ModelFixture.lidOf(object("body")), object("lid").worldTransform, 1e-4f);
		assertTrue(object("tube").ehlReady);
		// opaque: body's wood triangle, lid, the tube's 4 * 6 * 2; alpha pass: body's glass triangle
		assertEquals(2 + 48, Lepton.TRI_COUNT);
		assertEquals(1, Lepton.ALPHA_TRI_COUNT);
		host.stop();
	}

	@Test
	public void sphericalNormalsAreWrittenOnceIntoTheObjectsOwnBuffer() throws Exception {
		Host host = ModelFixture.boot();
		Lepton.SPHERICAL_NORMALS = true;
		try {
			ModelFixture.load(host, "model", ModelFixture.XML.replace("<model ", "<model sphericalNormalsScale=\"1\" "));
			// box2, a copy of box made before box is drawn, takes box's VBO and is drawn after label's
			host.exec("boxObjectTex|box|boxmat|4|2|wood.png|undefined|undefined|2|1|false");
			host.exec("boxObject|label|200|100|0|0|1|1|1|1|Hi|sans-serif|20");
			host.exec("copyObject|box|box2");
			host.frame();
			assertEquals(LeptonObject.vboID[object("box").vboIndex], ShadowGPU.lastSubDataBuffer);
			// lid's RAM copy went once its normals were written; lid_Clone_0 shares its VBO
			host.exec("copyObject|body|body2");
			host.frame();
		} finally {
			Lepton.SPHERICAL_NORMALS = false;
		}
		host.stop();
	}

	@Test
	public void aTubeEndsTurnedAsItsTargetAndIsNotDrawnWithoutOne() throws Exception {
		Host host = ModelFixture.boot();
		// lid 5 straight ahead of the tube's start and turned 45 degrees about its z axis, along which the tube arrives
		ModelFixture.load(host, "model", ModelFixture.XML.replace("1 0 0 0 0 1 0 5 0 0 1 0", "0.7071 -0.7071 0 -1 0.7071 0.7071 0 -2 0 0 1 -8"));
		float[] c = ReflectionHelpers.getField(object("tube").ehl, "coords"), m = ReflectionHelpers.getField(object("tube").ehl, "matrix");
		// the end ring (the 5th, 7 vertices each) starts from its centre along lid's x axis, across its y axis
		float across = 0;
		for (int k = 0; k < 3; k++) across += (c[3 * 28 + k] - m[9 + k]) * m[3 + k];
		assertEquals(0, across, 1e-3);
		// a tube to no object is not drawn, opaque or translucent
		ModelFixture.load(host, "lost", ModelFixture.XML.replace("target=\"lid\" mat=\"glass\"", "target=\"none\" mat=\"wood\""));
		assertFalse(object("tube").ehlReady);
		assertEquals(2, Lepton.TRI_COUNT);
		ModelFixture.load(host, "lost2", ModelFixture.XML.replace("target=\"lid\"", "target=\"none\""));
		assertEquals(2, Lepton.TRI_COUNT);
		host.stop();
	}

	@Test
	public void aMissingModelOrAnUnknownMaterialIsReportedAndTheAppGoesOn() throws Exception {
		Host host = ModelFixture.boot();
		host.exec("loadModel|none/model.xml");
		host.frame();
		ModelFixture.load(host, "bad", ModelFixture.XML.replace("mat=\"glass\"", "mat=\"steel\""));
		assertTrue(page("console.error(\"Model none/model.xml not loaded"));
		assertTrue(page("console.error(\"Model bad/model.xml not loaded"));
		assertNull(Lepton.MODEL);
		ModelFixture.load(host, "model", ModelFixture.XML);
		assertTrue(page("modelLoaded('model/model.xml')"));
		assertFalse(page("modelLoaded('bad/model.xml')"));
		host.stop();
	}

	@Test
	public void withoutAGeometryBinEachMeshReadsItsOwnAndAMissingOneLeavesTheOthers() throws Exception {
		Host host = ModelFixture.boot();
		ModelFixture.install("parts", ModelFixture.XML);
		File folder = new File(ContentManagerQS.APP_DIR, "parts");
		assertTrue(new File(folder, "geometry.bin").renameTo(new File(folder, "body.bin")));	// body's mesh comes first; no lid.bin
		host.exec("loadModel|parts/model.xml");
		host.frame();
		assertTrue(page("modelLoaded('parts/model.xml')"));
		assertEquals(2, object("body").VERTEX_BUFFER[8], 1e-4);
		host.stop();
	}

	@Test
	public void eachProgramIsBuiltFromItsSourcesWithThePreprocessorVariables() throws Exception {
		Lepton.REAL_OCCLUSION = true; // the depth occlusion program is built too
		Host host = ModelFixture.start(); // its filters make the programs be built again with FILTERS 1
		Lepton.REAL_OCCLUSION = false;
		String[] defines = { "FILTERS 1", "DUDV 0", "GRADIENT 0", "FOG 0", "ISLIT 1", "REFLECTED_LIGHTMAP 1", "USE_ISLIT_UNIFORM 1",
			"DIFFUSE_IN_LIGHTMAP 0", "NORMALIZE_NORMALS 1", "ACCU_MEASURE 0" };
		int[] programs = { Shaders.MAIN_SHADER, Shaders.DEPTH_SHADER, Shaders.TEXTURE_SHADER, Shaders.VIDEO_SHADER, Shaders.SHADOW_SHADER,
			Shaders.FLOOR_SHADER, Shaders.REFLECTION_SHADER, Shaders.TANGO_SHADER, Shaders.IMAGEBG_SHADER, Shaders.POINT_LIGHT_SHADER,
			Shaders.CONTROLLER_SHADER, Shaders.TANGO_DEPTH_SHADER };
		for (int p : programs) {
			int[] count = new int[1], shaders = new int[2];
			GLES20.glGetAttachedShaders(Shaders.program[p], 2, count, 0, shaders, 0);
			assertEquals(2, count[0]);
			for (int shader : shaders) {
				String source = GLES20.glGetShaderSource(shader);
				assertTrue(source, source.startsWith("#version 100\n") && source.matches("(?s).*void\\s+main\\s*\\(.*") && !source.endsWith("null"));
				for (String d : defines) assertTrue(p + ": " + d, source.contains("#define " + d + "\n"));
			}
			// each varying the fragment shader uses is declared by the vertex shader
			String fragment = GLES20.glGetShaderSource(shaders[1]);
			for (Matcher m = Pattern.compile("varying\\s+\\w+\\s+(\\w+)\\s*;").matcher(fragment); m.find();)
				if (Pattern.compile("\\b" + m.group(1) + "\\b").matcher(fragment).find(m.end()))
					assertTrue(p + ": " + m.group(1), Pattern.compile("varying\\s+\\w+\\s+" + m.group(1) + "\\s*;").matcher(GLES20.glGetShaderSource(shaders[0])).find());
		}
		// every uniform slot the main program is given names a uniform of its sources
		for (int slot : new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 9, 10, 11, 12, 13, 17, 18, 29, 30 })
			assertNotEquals(Uniforms.NAMES[slot], -1, Uniforms.uniform[Shaders.MAIN_SHADER].location[slot]);
		host.stop();
	}

	@Test
	public void aTextureStillLoadingAfterTwoSecondsIsDecodedOnceLoaded() throws Exception {
		Host host = ModelFixture.start();
		LeptonTexture texture = new LeptonTexture("wood.png");
		Lepton.MODEL.textures.put("slow.png", texture); // as a viewer's texture whose download takes 2.5 s
		texture.loadingThread = new Thread(() -> { ContentManagerQS.waitms(2500); texture.load(); });
		texture.loadingThread.start();
		LeptonMaterial.joinThreads();
		assertEquals(2, texture.width);
		host.stop();
	}

	@Test
	public void aTouchTellsThePageWhichObjectIsDrawnThere() throws Exception {
		Host host = ModelFixture.boot();
		LeptonRenderer.unload3DModel();	// as a new process: an earlier test's model is static
		host.tap(540, 960);	// nothing on screen: a later model is not touched by it
		host.frame();
		ModelFixture.load(host, "model", ModelFixture.XML);
		assertFalse(page("objectTouched"));
		host.tap(540, 960);
		host.frame();
		assertTrue(page("objectTouched('tube')"));
		host.exec("setAlpha|tube|0");
		host.tap(540, 960);
		host.frame();
		assertTrue(page("objectTouched('lid')"));
		host.stop();
	}

	@Test
	public void aCtfcPackedKtxTextureIsUnpackedAndUploaded() throws Exception {
		Host host = ModelFixture.boot();
		// KTX 1.1 of one mip level, 8 x 4 ETC1 (two 8-byte blocks)
		ByteBuffer ktx = ByteBuffer.allocate(84).order(ByteOrder.LITTLE_ENDIAN);
		ktx.put(new byte[] { (byte) 0xAB, 'K', 'T', 'X', ' ', '1', '1', (byte) 0xBB, '\r', '\n', 0x1A, '\n' });
		for (int v : new int[] { 0x04030201, 0, 1, 0, 0x8D64, GLES20.GL_RGB, 8, 4, 0, 0, 1, 1, 0, 16 }) ktx.putInt(v);
		File folder = new File(ContentManagerQS.APP_DIR, "model");
		folder.mkdirs();
		Files.write(new File(folder, "wood.ktx").toPath(), new CTFC().compress(ktx.array()));
		ModelFixture.load(host, "model", ModelFixture.XML.replace("wood.png", "wood.ktx"));
		LeptonTexture texture = Lepton.MODEL.materialsByName.get("wood").texture;
		assertEquals(8, texture.width);
		assertEquals(4, texture.height);
		host.stop();
	}

	private static boolean page(String text) {
		for (String s : Host.page()) if (s.contains(text)) return true;
		return false;
	}
}
