package com.brivorio.android.lepton;

/**
 * A point (x, y, z) in the local space of object objectID whose screen position is reported to
 * the page.
 */
public class LeptonHotspot {
	/** Hotspot detection by an offscreen framebuffer instead of object colors. */
	public static boolean USE_FBO = false;

	public String hotspotID;
	public String objectID;
	public float x, y, z;

	public LeptonHotspot(String hotspotID, String objectID, float x, float y, float z) {
		this.hotspotID = hotspotID;
		this.objectID = objectID;
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
