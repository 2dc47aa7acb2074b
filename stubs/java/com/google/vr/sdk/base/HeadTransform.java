// Stand-in for the Google VR SDK (com.google.vr.sdk.base), which no Maven registry serves.
package com.google.vr.sdk.base;

/** The head's pose for a frame, as a head-view matrix. */
public class HeadTransform {

	private final float[] headView = new float[16];

	public HeadTransform(float[] headView) {
		System.arraycopy(headView, 0, this.headView, 0, 16);
	}

	public float[] getHeadView() {
		return headView;
	}

	/**
	 * Euler angles of the head view in radians: [0] pitch (about X), [1] yaw (about Y), [2] roll
	 * (about Z), for the rotation Ry(yaw) * Rx(pitch) * Rz(roll).
	 */
	public void getEulerAngles(float[] angles, int offset) {
		float r12 = Math.max(-1, Math.min(1, headView[9]));
		angles[offset] = (float) Math.asin(-r12);
		angles[offset + 1] = (float) Math.atan2(headView[8], headView[10]);
		angles[offset + 2] = (float) Math.atan2(headView[1], headView[5]);
	}
}
