/*
 * Writes each name and text pair as a UTF-8 file into dir, then writes manifest.txt with one line
 * per file of its name and lowercase MD5 hex, and a last line of the summed byte count followed by
 * a dot.
 */
package com.brivorio.android.lepton;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;

/** A content folder for the media tests: the given files (name, text pairs) and their manifest. */
class MediaContent {

	static File write(File dir, String... nameAndText) throws Exception {
		StringBuilder manifest = new StringBuilder();
		int bytes = 0;
		for (int i = 0; i < nameAndText.length; i += 2) {
			byte[] data = nameAndText[i + 1].getBytes(StandardCharsets.UTF_8);
			Files.write(new File(dir, nameAndText[i]).toPath(), data);
			StringBuilder md5 = new StringBuilder();
			// %02x keeps leading zeros, so each digest gives 32 hex digits.
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) md5.append(String.format("%02x", b));
			manifest.append(nameAndText[i]).append(' ').append(md5).append('\n');
			bytes += data.length;
		}
		manifest.append(bytes).append(".\n");
		Files.write(new File(dir, "manifest.txt").toPath(), manifest.toString().getBytes(StandardCharsets.UTF_8));
		return dir;
	}
}
