package com.brivorio.android.lepton;

import java.security.MessageDigest;

/**
 * One file listed in the content manifest, with its download state.
 */
public class ContentManagerFile {
	public String filename;
	public String md5;
	public String actualMD5;
	public String liveSegment;
	public MessageDigest digest;
	public int fileLength;
	public int fileLengthFromManifest;
	public boolean loaded, loading, interrupted, highPriority;
	public boolean error, inconsistentMD5;
	public int httpStatusCode;
	public String httpStatusLine;
	public String exception;
	public int retryCount;

	public ContentManagerFile(String filename, String md5, String liveSegment) {
		this.filename = filename;
		this.md5 = md5;
		this.liveSegment = liveSegment;
	}

	/** Files of an optional segment that nobody asked for yet are not downloaded. */
	public boolean isBlacklisted() {
		return liveSegment != null && LiveSegments.getSegmentStatus(liveSegment) == -1.0F;
	}
}
