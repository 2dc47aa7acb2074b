package com.brivorio.android.lepton;

/** VR controllers. */
public class VR_Controller {

	/** The controller in the user's hand; the headset's runtime updates it each frame. */
	public static GenericController controller = new GenericController();

	/** Buttons and pose of one controller. */
	public static class GenericController {
		public boolean clickButtonState, appButtonState, homeButtonState, isTouching;
		public float[] orientationQuaternionOculus = new float[4];
		public float oculusTouchX, oculusTouchY;
	}
}
