package com.brivorio.android.lepton;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.zip.GZIPInputStream;

/**
 * Gunzips files kept gzipped in the content folder on a background thread, so that loading them
 * later finds the data ready. TAG is also the lock of the table.
 */
public class FileDecompressor implements Runnable {

	public static final String TAG = "FileDecompressor";
	private static Hashtable<String, byte[]> data = new Hashtable<String, byte[]>();
	private String filename;

	private FileDecompressor(String filename) {
		this.filename = filename;
	}

	/** The unzipped bytes of filename when its background run has finished, else null. */
	public static byte[] getData(String filename) {
		synchronized (TAG) {
			return data.get(filename);
		}
	}

	/** Starts unzipping filename in the background. */
	public static void decompressAll(String filename) {
		new Thread(new FileDecompressor(filename)).start();
	}

	public static void remove(String filename) {
		synchronized (TAG) {
			data.remove(filename);
		}
	}

	public void run() {
		try {
			GZIPInputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(new File(ContentManagerQS.APP_DIR, filename))));
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[65536];
			int n;
			while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
			in.close();
			synchronized (TAG) {
				data.put(filename, out.toByteArray());
			}
		} catch (Exception e) {
			Log.e(TAG, "Can't unzip " + filename + ": " + e);
		}
	}
}
