package com.brivorio.android.lepton;

import com.brivorio.android.lepton.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

/** Test helper: a folder the content server serves, with its manifest. */
class ContentFolder {

	final File dir;

	ContentFolder() throws Exception {
		dir = Files.createTempDirectory("content").toFile();
	}

	/** Writes name and returns its manifest lines: "name md5" and the size line. */
	String file(String name, String text) throws Exception {
		return file(name, text.getBytes("UTF-8"));
	}

	String file(String name, byte[] data) throws Exception {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), data);
		return name + " " + md5(data) + "\n" + data.length + ".\n";
	}

	void manifest(String text) throws Exception {
		Files.write(new File(dir, ContentManagerQS.MANIFEST_PRIMARY).toPath(), text.getBytes("UTF-8"));
	}

	static String md5(byte[] data) throws Exception {
		return ContentManagerQS.digestString(MessageDigest.getInstance("MD5").digest(data));
	}

	/** The bytes of an installed file, APP_DIR relative. */
	static byte[] installed(String name) throws Exception {
		return Files.readAllBytes(new File(ContentManagerQS.APP_DIR, name).toPath());
	}

	/** Runs frames until done holds; false on timeout. */
	static boolean until(Host host, double seconds, BooleanSupplier done) {
		long end = System.nanoTime() + (long) (seconds * 1e9);
		while (System.nanoTime() < end) {
			host.frame();
			if (done.getAsBoolean()) return true;
			ContentManagerQS.waitms(20);
		}
		return false;
	}

	/** The content has been installed and the content thread has ended. */
	static boolean installed(Host host) {
		return until(host, 90, () -> ContentManagerQS.thisContentManagerThread == null && ContentManagerQS.isAllDownloaded());
	}
}
