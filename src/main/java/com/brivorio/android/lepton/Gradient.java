package com.brivorio.android.lepton;

/** The background gradient; in 360 mode it turns with the viewer's head. */
public class Gradient {

	public static boolean IS_SET = false;
	public static boolean GRADIENT_360 = false;
	public static float theta, phi;

	public static void setAngles(float theta, float phi) {
		Gradient.theta = theta;
		Gradient.phi = phi;
	}

	/** Drops the gradient's GL objects after the GL context changed; it keeps none here. */
	public static void release() {
	}
}
