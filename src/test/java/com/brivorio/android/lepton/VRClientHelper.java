package com.brivorio.android.lepton;

import static org.junit.Assert.assertTrue;

import com.brivorio.android.lepton.host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The VR client tests' start: content with a page and a model of two objects, VR on. */
class VRClientHelper {

	static final String MODEL = "<model mm=\"1\"><object id=\"scene\"><object id=\"box\"/></object></model>";

	/** Installs the content in VR client mode with the settings given and waits for the install. */
	static Host start(String... settings) throws Exception {
		File dir = Files.createTempDirectory("vrcontent").toFile();
		String[][] files = { { "index.html", "<html><body>VR client</body></html>" }, { "model.xml", MODEL } };
		StringBuilder manifest = new StringBuilder();
		int bytes = 0;
		for (String[] f : files) {
			byte[] b = f[1].getBytes(StandardCharsets.UTF_8);
			Files.write(new File(dir, f[0]).toPath(), b);
			StringBuilder md5 = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(b)) md5.append(String.format("%02x", x));
			manifest.append(f[0]).append(' ').append(md5).append('\n');
			bytes += b.length;
		}
		Files.write(new File(dir, "manifest.txt").toPath(), (manifest.toString() + bytes + ".\n").getBytes(StandardCharsets.UTF_8));
		Map<String, String> map = new HashMap<String, String>();
		map.put("VR_CLIENT", "true");
		for (String s : settings) map.put(s.substring(0, s.indexOf('=')), s.substring(s.indexOf('=') + 1));
		Host host = Host.start(dir, map);
		VR.ACTIVE = true;
		Thread install = ContentManagerQS.thisContentManagerThread;
		until(host, () -> !install.isAlive(), 60);
		return host;
	}

	/** The head turned up by pitch degrees. */
	static void look(float pitch) {
		MatrUtil.loadIdentity(VR.EYE_TRANSFORM_MATRIX);
		MatrUtil.rotateXApply(VR.EYE_TRANSFORM_MATRIX, -pitch);
	}

	/** A click of the viewer's button, looking up by pitch degrees. */
	static void click(Host host, float pitch) {
		look(pitch);
		VR_Controller.trigger();
		host.frame();
	}

	static void until(Host host, BooleanSupplier done, double seconds) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (!done.getAsBoolean() && System.nanoTime() < end) host.run(0.02);
		assertTrue(done.getAsBoolean());
	}
}
