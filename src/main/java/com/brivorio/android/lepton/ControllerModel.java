package com.brivorio.android.lepton;

/** State of the VR controller model. */
public class ControllerModel {
	public static boolean VIBRATES;
}
