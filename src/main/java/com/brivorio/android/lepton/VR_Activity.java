package com.brivorio.android.lepton;

import android.app.Activity;

/** The VR activity: the scene on a Google VR view, one image per eye. */
public class VR_Activity extends Activity {

	public enum StartedFrom { APP, VR }

	public static VR_Activity activity;
	public static StartedFrom STARTED_FROM = StartedFrom.APP;
	public static boolean VR_ONLY_MODE = false;
	public static boolean LOAD_ON_SECOND_RESUME = false;

	public static void activate(boolean on, String page, boolean fromEmulation) {
	}
}
