package com.brivorio.android.lepton;

/** Fog settings; the shaders get the FOG define from FOG_ENABLED. */
public class Fog {
	public static boolean FOG_ENABLED = false;
}
