package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

/**
 * With KEEP_GZIPPED_IN_PAR: when loadFileBytes meets the first kept-gzipped file of a folder, it
 * unzips that one itself and has the folder's other kept-gzipped files (.ktx, .bin) unzipped here
 * on a background thread, so that loading them later finds the data ready. Entries are keyed by
 * their path, so an update (new RootN) never gets old data. TAG is also the lock of the table.
 */
public class FileDecompressor implements Runnable {

	public static final String TAG = "FileDecompressor";
	private static Hashtable<String, byte[]> data = new Hashtable<String, byte[]>();
	private static HashSet<String> folders = new HashSet<String>();
	private File dir;
	private String skip;

	private FileDecompressor(File dir, String skip) {
		this.dir = dir;
		this.skip = skip;
	}

	/** The unzipped bytes of filename when its background run has finished, else null. */
	public static byte[] getData(String filename) {
		synchronized (TAG) {
			return data.get(new File(ContentManagerQS.APP_DIR, filename).getPath());
		}
	}

	/** Starts unzipping the other kept-gzipped files of filename's folder, once per folder. */
	public static void decompressAll(String filename) {
		File file = new File(ContentManagerQS.APP_DIR, filename);
		synchronized (TAG) {
			if (!folders.add(file.getParent())) return;
		}
		new Thread(new FileDecompressor(file.getParentFile(), file.getName())).start();
	}

	public static void remove(String filename) {
		synchronized (TAG) {
			data.remove(new File(ContentManagerQS.APP_DIR, filename).getPath());
		}
	}

	public void run() {
		File[] list = dir.listFiles();
		if (list != null) for (File f : list) {
			String name = f.getName().toLowerCase();
			if (!f.isFile() || f.getName().equals(skip) || name.indexOf('*') != -1 || !name.endsWith(".ktx") && !name.endsWith(".bin")) continue;
			try {
				BufferedInputStream in = new BufferedInputStream(new FileInputStream(f));
				in.mark(2);
				boolean gzip = in.read() == 0x1f && in.read() == 0x8b;
				in.reset();
				if (!gzip) {
					in.close();
					continue;
				}
				byte[] unzipped = gunzip(in);
				synchronized (TAG) {
					data.put(f.getPath(), unzipped);
				}
			} catch (Exception e) {
				Log.e(TAG, "Can't unzip " + f + ": " + e);
			}
		}
	}

	/** The unzipped bytes of a gzip stream, which is closed. */
	static byte[] gunzip(InputStream in) throws IOException {
		GZIPInputStream gz = new GZIPInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[65536];
		int n;
		while ((n = gz.read(buf)) > 0) out.write(buf, 0, n);
		gz.close();
		return out.toByteArray();
	}
}
