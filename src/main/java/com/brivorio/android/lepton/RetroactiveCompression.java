package com.brivorio.android.lepton;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * With USE_CTFC, compresses the .ktx textures installed before CTFC was on, once, in the
 * background; RETRO_COMPRESSION_FILE marks it done. An update stops it.
 */
public class RetroactiveCompression implements Runnable {

	private static String TAG = "Lepton";
	private static volatile boolean stopped;
	private static Thread thread;

	public static synchronized void compressAll() {
		if (!Lepton.USE_CTFC || thread != null || ContentManagerQS.fileExists(ContentManagerQS.RETRO_COMPRESSION_FILE)) return;
		stopped = false;
		thread = new Thread(new RetroactiveCompression());
		thread.start();
	}

	public static synchronized void stop() {
		stopped = true;
	}

	public void run() {
		try {
			if (compress(new File(ContentManagerQS.APP_DIR)) && !stopped)
				ContentManagerQS.write(ContentManagerQS.RETRO_COMPRESSION_FILE, "done".getBytes());
		} catch (Exception e) {
			Log.e(TAG, "Retroactive compression failed: " + e);
		}
		synchronized (RetroactiveCompression.class) {
			thread = null;
		}
	}

	private static boolean compress(File dir) throws Exception {
		File[] list = dir.listFiles();
		if (list == null) return true;
		for (File f : list) {
			if (stopped) return false;
			if (f.isDirectory()) {
				if (!compress(f)) return false;
			} else if (f.getName().toLowerCase().endsWith(".ktx") && f.getName().indexOf('*') == -1) {
				byte[] data = new byte[(int) f.length()];
				FileInputStream in = new FileInputStream(f);
				int n = 0;
				while (n < data.length) n += in.read(data, n, data.length - n);
				in.close();
				// already CTFC, or kept gzipped (loadFileBytes tells the two apart by the first bytes), or of odd length (CTFC packs whole 2-byte tuples)
				if (data.length < 2 || data.length % 2 == 1 || data[0] == (byte) 0xAD || data[0] == 0x1f && data[1] == (byte) 0x8b) continue;
				byte[] compressed = new CTFC().compress(data);
				FileOutputStream out = new FileOutputStream(f);
				out.write(compressed);
				out.close();
				Log.d(TAG, "Retroactively compressed " + f);
			}
		}
		return true;
	}
}
