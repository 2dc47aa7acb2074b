/*
 * Holds a single AR switch, RENDER_FEATURES, which starts off.
 */
package com.brivorio.android.lepton;

/** AR settings. */
public class LeptonARCore {
	public static boolean RENDER_FEATURES = false;
}
