package com.brivorio.android.lepton;

import android.opengl.GLES20;

/** State of stereoscopic (VR) rendering. */
public class VR {

	public static boolean ACTIVE = false;
	/** The current eye's view transform; its translation is in model units. */
	public static float[] EYE_TRANSFORM_MATRIX = new float[16];
	public static boolean PRODUCT_TOUR_MODE = false;
	public static boolean RELOAD_SHADERS = false;
	public static boolean REQUEST_VR_SWAP_TO = false;
	public static boolean shadersLoaded = false;
	/** -1 before the first eye of a frame, then 0 for the left eye and 1 for the right. */
	public static int stereoPass = -1;

	static {
		MatrUtil.loadIdentity(EYE_TRANSFORM_MATRIX);
	}

	/** Viewport of the current eye: the left or right half of the framebuffer. */
	public static void setViewport() {
		int w = LeptonRenderer.framebufferWidth / 2;
		GLES20.glViewport(stereoPass == 1 ? w : 0, 0, w, LeptonRenderer.framebufferHeight);
	}
}
