package com.brivorio.android.lepton;

import android.util.Log;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The manifest's live and optional segments. A segment's status is -1 while it is optional and
 * not asked for, else the share of its bytes downloaded: 0 to 1 when all its files are installed.
 */
public class LiveSegments {

	private static String TAG = "Lepton";
	private static Hashtable<String, Float> status = new Hashtable<String, Float>();
	private static HashSet<String> secure = new HashSet<String>();
	private static Hashtable<String, Vector<ContentManagerFile>> files = new Hashtable<String, Vector<ContentManagerFile>>();

	public static synchronized boolean isSegmentDefined(String segment) {
		return status.containsKey(segment);
	}

	/** -1 for an optional segment not asked for; 0 when unknown. */
	public static synchronized float getSegmentStatus(String segment) {
		Float s = segment == null ? null : status.get(segment);
		return s == null ? 0 : s;
	}

	public static synchronized void setSegmentStatus(String segment, float value, boolean notify, boolean log) {
		status.put(segment, value);
		if (log) Log.d(TAG, "Segment " + segment + " status " + value);
		if (notify) UI.fireEvent("liveSegmentStatus('" + segment + "'," + value + ")");
	}

	public static synchronized void setSegmentSecure(String segment, boolean isSecure) {
		if (isSecure) secure.add(segment);
		else secure.remove(segment);
	}

	public static synchronized boolean isSegmentSecure(String segment) {
		return segment != null && secure.contains(segment);
	}

	public static synchronized void clearFileTable() {
		files.clear();
	}

	public static synchronized void addFile(String segment, ContentManagerFile file) {
		Vector<ContentManagerFile> v = files.get(segment);
		if (v == null) files.put(segment, v = new Vector<ContentManagerFile>());
		v.add(file);
	}

	public static synchronized void removeFile(String segment, String filename) {
		Vector<ContentManagerFile> v = files.get(segment);
		if (v == null) return;
		for (int i = 0; i < v.size(); i++) {
			if (v.elementAt(i).filename.equals(filename)) {
				v.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Recounts a segment that is not optional-and-unasked: the share of its bytes (manifest
	 * sizes) downloaded so far, 1 when all its files are installed.
	 */
	public static synchronized void updateSegmentStatus(String segment, boolean notify, boolean log) {
		if (segment == null || getSegmentStatus(segment) == -1.0F) return;
		Vector<ContentManagerFile> v = files.get(segment);
		long total = 0, loaded = 0;
		if (v != null) for (ContentManagerFile f : v) {
			int length = Math.max(f.fileLengthFromManifest, 1);
			total += length;
			loaded += f.loaded ? length : Math.min(f.fileLength, length);
		}
		setSegmentStatus(segment, total == 0 ? 1.0F : (float) loaded / total, notify, log);
	}

	/** Forgets segments that the manifest no longer lists. */
	public static synchronized void cleanUp(HashSet<String> existing) {
		for (String segment : new HashSet<String>(status.keySet())) {
			if (!existing.contains(segment)) {
				status.remove(segment);
				secure.remove(segment);
				files.remove(segment);
			}
		}
	}

	/** Tells the page whether any live segment still has files to install. */
	public static synchronized void liveCheck() {
		boolean updates = false;
		for (float s : status.values()) if (s >= 0 && s < 1) updates = true;
		UI.fireEvent("hasLiveUpdates(" + updates + ")");
	}
}
