/*
 * Shows messages to the user as Android dialogs, always built on the UI thread through
 * Lepton.activity.runOnUiThread. The show variants log the message at error level and return at
 * once, with a single OK button that may end the app. waitFor logs at warning level and hands the
 * dialog one Runnable per button; both share a lock and a one-element array. The calling thread
 * sleeps on that lock until a button's Runnable stores 1 or 2 in the array and wakes it.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

/**
 * Messages to the user as dialogs on the UI thread. A terminal error ends the app when the user
 * closes it; the ...AndWait calls block the calling (worker) thread until a button is pressed.
 */
public class TerminalError {

	private static String TAG = "Lepton";

	public static void show(String message) {
		// The one-argument form is terminal: pressing OK ends the app.
		show(message, "Error", true);
	}

	public static void show(String message, String title, boolean terminate) {
		Log.e(TAG, title + ": " + message);
		dialog(title, message, "OK", null, terminate, null);
	}

	public static void show2(String message) {
		show(message, "Error", false);
	}

	public static void showNonTerminal(String title, String message) {
		show(message, title, false);
	}

	public static void showWarningAndWait(String title, String message, String button) {
		waitFor(title, message, button, null);
	}

	/** Returns true when the user pressed the second button. */
	public static boolean showDialogAndWait(String title, String message, String button1, String button2) {
		// An interrupted wait yields 0, so this also returns false.
		return waitFor(title, message, button1, button2) == 2;
	}

	public static void showProgressDialog() {
		ContentManagerQS.showDialog();
	}

	public static void hideProgressDialog() {
		ContentManagerQS.hideDialog();
	}

	/** The download's percentage, shown on the VR dialog when there is one. */
	public static void showProgress() {
		int percent = ContentManagerQS.getTotalPercent();
		Log.d(TAG, ContentManagerQS.DOWNLOAD_MESSAGE + " " + percent + "%");
		LeptonVRDialog.setPercent(percent);
	}

	/**
	 * Call from a worker thread only: the button listeners run on the UI thread, and this wait
	 * would hold that thread.
	 */
	private static int waitFor(String title, String message, String button1, String button2) {
		final Object lock = new Object();
		// An array, so the anonymous Runnables can write the result the waiting thread reads.
		final int[] pressed = { 0 };
		Log.w(TAG, title + ": " + message);
		dialog(title, message, button1, button2, false, new Runnable[] {
			new Runnable() { public void run() { press(lock, pressed, 1); } },
			new Runnable() { public void run() { press(lock, pressed, 2); } } });
		synchronized (lock) {
			// The loop re-checks after each wake, so a spurious wake-up does not end the wait.
			while (pressed[0] == 0) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					return 0;
				}
			}
		}
		// Returns before this line on interrupt, so BUTTON_PRESSED then keeps its old value.
		ContentManagerQS.BUTTON_PRESSED = pressed[0];
		return pressed[0];
	}

	private static void press(Object lock, int[] pressed, int button) {
		synchronized (lock) {
			pressed[0] = button;
			lock.notifyAll();
		}
	}

	private static void dialog(final String title, final String message, final String button1, final String button2, final boolean terminate, final Runnable[] actions) {
		Lepton.activity.runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(Lepton.activity).setTitle(title).setMessage(message).setCancelable(false);
				builder.setPositiveButton(button1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// actions is null for the show variants, which have only the OK button.
						if (actions != null) actions[0].run();
						if (terminate) Lepton.activity.terminate();
					}
				});
				// Only waitFor passes a second button, so actions is never null here.
				if (button2 != null) builder.setNegativeButton(button2, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						actions[1].run();
					}
				});
				builder.create().show();
			}
		});
	}
}
