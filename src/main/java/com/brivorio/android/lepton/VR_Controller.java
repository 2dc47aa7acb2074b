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

	private static boolean clickHeld;
	private static float[] pose = new float[16], position = new float[3], origin = new float[3], dir = new float[3];
	private static final float[] EYE = { 0, 0, 0 }, FORWARD = { 0, 0, -1 };

	/**
	 * Once per VR frame, on the Quest (whose render loop updates the controller): a new press of
	 * its click button clicks along the controller's ray.
	 */
	public static void update() {
		if (!Lepton.OCULUS_DEVICE) return;
		if (controller.clickButtonState && !clickHeld) {
			// the pose is in the tracking space in metres, as the eye transform before its scaling
			OculusQuestJNI.getControllerOrientation(pose);
			OculusQuestJNI.getControllerPosition(position);
			float scale = 1000f / (Lepton.MODEL == null ? 1 : Lepton.MODEL.mm);
			float x = position[0] * scale, y = position[1] * scale, z = position[2] * scale;
			MatrUtil.multiplyByVec3XYZ(origin, VR.EYE_TRANSFORM_MATRIX, x, y, z);
			MatrUtil.multiplyByVec3XYZ(dir, VR.EYE_TRANSFORM_MATRIX, x - pose[8], y - pose[9], z - pose[10]);
			for (int i = 0; i < 3; i++) dir[i] -= origin[i];
			LeptonVRImage.click(origin, dir);
		}
		clickHeld = controller.clickButtonState;
	}

	/** The GvrView trigger (the viewer's button): a click where the head looks. */
	public static void trigger() {
		LeptonRenderer.runOnGLThread(new Runnable() {
			public void run() {
				LeptonVRImage.click(EYE, FORWARD);
			}
		});
	}
}
