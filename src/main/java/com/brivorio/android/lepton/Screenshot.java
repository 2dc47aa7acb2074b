package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Hands saved pictures and videos to the gallery. */
public class Screenshot {

	public static void addPicToGallery(Context context, Uri uri) {
		Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		scan.setData(uri);
		context.sendBroadcast(scan);
	}
}
