package com.brivorio.android.lepton;

import android.opengl.Matrix;

import com.brivorio.android.lepton.host.Host;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/**
 * A small model made by hand, installed into the app's content folder: materials wood (a PNG
 * image) and glass (translucent); root with body (a Collada translate, a mesh of one wood and one
 * glass triangle), its child lid (a matrix transform, a mesh of one wood triangle) and tube (an
 * EHL from root to lid in glass); sequence door moving and fading lid, with filters.
 */
class ModelFixture {

	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
		+ "<model mm=\"1\" collada=\"true\">\n"
		+ " <material id=\"wood\" image=\"wood.png\" light=\"phong\"/>\n"
		+ " <material id=\"glass\" color=\"80c0ff\" alpha=\"0.5\"/>\n"
		+ " <object id=\"root\">\n"
		+ "  <object id=\"body\">\n"
		+ "   <translate sid=\"location\" xyz=\"1 2 3\"/>\n"
		+ "   <mesh bin=\"body.bin\" faces=\"2\" vertices=\"6\"/>\n"
		+ "   <object id=\"lid\">\n"
		+ "    <transform matrix=\"1 0 0 0 0 1 0 5 0 0 1 0 0 0 0 1\"/>\n"
		+ "    <mesh bin=\"lid.bin\" faces=\"1\" vertices=\"3\"/>\n"
		+ "   </object>\n"
		+ "  </object>\n"
		+ "  <object id=\"tube\" target=\"lid\" mat=\"glass\" segmentsLong=\"4\" segmentsAround=\"6\" radius=\"0.1\"/>\n"
		+ " </object>\n"
		+ " <sequence id=\"door\" object=\"lid\" length=\"2\">\n"
		+ "  <waypoint id=\"closed\" wp=\"0\" mask=\"25\" y=\"0\" alpha=\"1\"><filter mat=\"wood\"/></waypoint>\n"
		+ "  <waypoint id=\"open\" wp=\"10\" mask=\"25\" y=\"4\" alpha=\"0.5\"><filter mat=\"wood\" brightness=\"0.2\"/></waypoint>\n"
		+ " </sequence>\n"
		+ "</model>\n";

	/** Starts the app, installs the model into model/ and loads it with the page's command. */
	static Host start() throws Exception {
		Host host = boot();
		load(host, "model", XML);
		return host;
	}

	static Host boot() throws Exception {
		Host host = Host.start(null, null);
		// without a content server the content service gives up at once and shows its error
		ContentManagerQS.stopThreads();
		host.idle();
		return host;
	}

	static void load(Host host, String dir, String xml) throws Exception {
		install(dir, xml);
		host.exec("loadModel|" + dir + "/model.xml");
		host.frame();
	}

	static void install(String dir, String xml) throws Exception {
		File folder = new File(ContentManagerQS.APP_DIR, dir);
		folder.mkdirs();
		Files.write(new File(folder, "model.xml").toPath(), xml.getBytes("UTF-8"));
		Files.write(new File(folder, "geometry.bin").toPath(), geometry());
		BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		Files.write(new File(folder, "wood.png").toPath(), png.toByteArray());
	}

	static LeptonObject object(String id) {
		return Lepton.MODEL.objects.get(id);
	}

	/** The world transform lid's matrix gives it under body: 5 up. */
	static float[] lidOf(LeptonObject body) {
		float[] m = body.worldTransform.clone();
		Matrix.translateM(m, 0, 0, 5, 0);
		return m;
	}

	/**
	 * geometry.bin: each mesh in document order, quantized (positions 16 bits, UV and normals 15
	 * bits; big endian). body spans x 0..2, y 0..2, z 0..1, UV 0..1; its 4th and 6th vertices
	 * refer back to the 2nd and 3rd. lid spans 0..1 in x and y and has no UVs.
	 */
	static byte[] geometry() {
		ByteBuffer b = ByteBuffer.allocate(512);
		header(b, 2, new float[] { 0, 2, 0, 2, 0, 1, 0, 1, 0, 1 }, 0, 1);
		vertex(b, true, 0, 0, 0);
		vertex(b, true, Q, 0, 0);
		vertex(b, true, 0, Q, Q);
		b.putInt(-2);
		vertex(b, true, Q, Q, Q);
		b.putInt(-3);
		header(b, 1, new float[] { 0, 1, 0, 1, 0, 0, 0, 0, 0, 0 }, 0);
		vertex(b, false, 0, 0, 0);
		vertex(b, false, Q, 0, 0);
		vertex(b, false, 0, Q, 0);
		byte[] out = new byte[b.position()];
		b.rewind();
		b.get(out);
		return out;
	}

	static final int Q = 32767;

	/** Faces, ranges min/max x, y, z, u, v, one triangle of each material given. */
	private static void header(ByteBuffer b, int faces, float[] ranges, int... materials) {
		b.putShort((short) 0xADFF).putInt(0).putInt(faces).putInt(0);
		b.putShort((short) 16).putShort((short) 15).putShort((short) 15);
		for (float f : ranges) b.putFloat(f);
		b.putShort((short) materials.length);
		for (int m : materials) b.putShort((short) m).putInt(1);
		b.putInt(0).putInt(0).putInt(0).putInt(0);
	}

	/** Quantized x, y, z; u, v as x, y when uv; the normal (0, 0, 1), its z stored negated. */
	private static void vertex(ByteBuffer b, boolean uv, int x, int y, int z) {
		b.putShort((short) x).putShort((short) y).putShort((short) z);
		if (uv) b.putShort((short) x).putShort((short) y);
		b.putShort((short) 16384).putShort((short) 16384).putShort((short) 0);
	}
}
