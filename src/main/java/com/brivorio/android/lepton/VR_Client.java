package com.brivorio.android.lepton;

/** The VR client over Wi-Fi: takes commands from a VR server. */
public class VR_Client {

	public static boolean VR_MENU_MODE = false;

	public VR_Client() {
	}

	public static void connect() {
	}
}
