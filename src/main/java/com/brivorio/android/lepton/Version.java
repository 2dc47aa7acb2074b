/*
 * Holds the app's version string as a compile-time constant.
 */
package com.brivorio.android.lepton;

public class Version {
	public static final String VERSION = "1.0";
}
