/*
 * Checks how installed content is stored compressed and how it reads back. With USE_CTFC, a .ktx
 * is stored packed, with a different first byte and a shorter length, and LeptonTexture recovers
 * the original bytes, while a .bin is stored gzipped and loadFileBytes unzips it. With
 * KEEP_GZIPPED, files stay gzipped, and reading one lets FileDecompressor unzip its siblings in
 * the background. With both flags, a texture undoes gzip and then CTFC, and data of odd length
 * stays unpacked.
 */
package com.brivorio.android.lepton;

import static org.junit.Assert.*;

import com.brivorio.android.lepton.host.Host;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContentCompressionTest {

	@Test
	public void ctfcPacksKtxTheTextureReadsTheOriginalAndGzippedFilesReadBack() throws Exception {
		byte[] ktx = new byte[256], bin = new byte[200];
		// In each run of eight bytes, the first four take the index divided by 16 and the rest are
		// 0x55; the test expects CTFC to store this shorter.
		for (int i = 0; i < ktx.length; i++) ktx[i] = (byte) (i % 8 < 4 ? i / 16 : 0x55);
		for (int i = 0; i < bin.length; i++) bin[i] = (byte) (i * 7);
		ContentFolder c = new ContentFolder();
		c.manifest(c.file("index.html", "<html></html>") + c.file("m/tex.ktx", ktx) + c.file("m/geometry.bin", bin));
		Host host = Host.start(c.dir, Collections.singletonMap("USE_CTFC", "true"));
		assertTrue(ContentFolder.installed(host));

		byte[] stored = ContentFolder.installed("m/tex.ktx");
		assertEquals((byte) 0xAD, stored[0]);
		assertTrue(stored.length < ktx.length);
		Lepton.BASE_DIR = "m";
		LeptonTexture texture = new LeptonTexture("tex.ktx");
		texture.load();
		// The texture's loaded bytes are read through reflection, and the same Field is reused for
		// every texture below.
		Field bytes = LeptonTexture.class.getDeclaredField("bytes");
		bytes.setAccessible(true);
		assertArrayEquals(ktx, (byte[]) bytes.get(texture));

		stored = ContentFolder.installed("m/geometry.bin");
		// 0x1f 0x8b is the gzip header, so geometry.bin was stored gzipped, not packed.
		assertTrue(stored[0] == 0x1f && stored[1] == (byte) 0x8b);
		assertArrayEquals(bin, ContentManagerQS.loadFileBytes("m/geometry.bin"));

		// KEEP_GZIPPED keeps .ktx/.bin gzipped; reading one unzips the folder's others in the background (KEEP_GZIPPED_IN_PAR)
		Lepton.USE_CTFC = false;
		Lepton.KEEP_GZIPPED = Lepton.KEEP_GZIPPED_IN_PAR = true;
		ContentManagerQS.write("g/a.bin", bin);
		ContentManagerQS.write("g/b.ktx", ktx);
		// With USE_CTFC off, the stored .ktx starts with the gzip header instead of the packed
		// form.
		assertEquals(0x1f, ContentFolder.installed("g/b.ktx")[0]);
		assertArrayEquals(bin, ContentManagerQS.loadFileBytes("g/a.bin"));
		// The background unzip of the folder's other files needs frames to finish, so the test
		// polls for up to five seconds.
		assertTrue(ContentFolder.until(host, 5, () -> FileDecompressor.getData("g/b.ktx") != null));
		assertArrayEquals(ktx, FileDecompressor.getData("g/b.ktx"));
		assertArrayEquals(ktx, ContentManagerQS.loadFileBytes("g/b.ktx"));
		// with both, a .ktx is gzipped, then CTFC-packed: the texture undoes both
		Lepton.USE_CTFC = true;
		ContentManagerQS.write("g/c.ktx", ktx);
		Lepton.BASE_DIR = "g";
		texture = new LeptonTexture("c.ktx");
		texture.load();
		assertArrayEquals(ktx, (byte[]) bytes.get(texture));
		// CTFC packs whole 2-byte tuples: data of odd length, gzipped or not, stays unpacked
		byte[] odd = Arrays.copyOf(ktx, 101), even = Arrays.copyOf(ktx, 100);
		ContentManagerQS.write("g/d.ktx", even);	// its gzip has an odd length
		Lepton.KEEP_GZIPPED = false;
		// e.ktx is written with KEEP_GZIPPED off, so it covers plain odd-length data, while d.ktx
		// covers the gzipped case.
		ContentManagerQS.write("g/e.ktx", odd);
		for (String name : new String[] { "d.ktx", "e.ktx" }) {
			texture = new LeptonTexture(name);
			texture.load();
			assertArrayEquals(name, name.equals("e.ktx") ? odd : even, (byte[]) bytes.get(texture));
		}
		host.stop();
	}
}
