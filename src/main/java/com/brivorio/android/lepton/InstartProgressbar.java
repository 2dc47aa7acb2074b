/*
 * Shows, updates and removes a horizontal progress bar at the bottom of the activity. Every view
 * change is posted to the UI thread, but the caller stores percent first, so a bar shown later
 * starts at the last value.
 */
package com.brivorio.android.lepton;

import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/** The bar across the bottom of the screen that shows content loading while the page runs. */
public class InstartProgressbar {

	private static ProgressBar bar;
	private static int percent;

	public static void show() {
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				// A second show keeps the existing bar.
				if (bar != null) return;
				bar = new ProgressBar(Lepton.activity, null, android.R.attr.progressBarStyleHorizontal);
				bar.setMax(100);
				bar.setProgress(percent);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
				Lepton.activity.addContentView(bar, lp);
			}
		});
	}

	public static void hide() {
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (bar == null) return;
				((ViewGroup) bar.getParent()).removeView(bar);
				bar = null;
			}
		});
	}

	public static void set(float p) {
		percent = (int) p;
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				if (bar != null) bar.setProgress(percent);
			}
		});
	}

	/** Model loading progress: loaded of total components. */
	public static void setLoading(int loaded, int total) {
		// A total of 0 leaves the bar unchanged instead of dividing by zero; 3 of 12 gives 25.
		if (total > 0) set(100f * loaded / total);
	}
}
