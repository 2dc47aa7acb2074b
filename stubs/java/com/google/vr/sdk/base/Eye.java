// Stand-in for the Google VR SDK (com.google.vr.sdk.base), which no Maven registry serves: only
// the members the app calls, doing what the SDK does for them.
package com.google.vr.sdk.base;

/** One eye of a stereo frame: its view transform, field of view and projection. */
public class Eye {

	public static class Type {
		public static final int MONOCULAR = 0, LEFT = 1, RIGHT = 2;
	}

	private final int type;
	private final float[] eyeView = new float[16];
	private final FieldOfView fov;

	public Eye(int type, float[] eyeView, FieldOfView fov) {
		this.type = type;
		System.arraycopy(eyeView, 0, this.eyeView, 0, 16);
		this.fov = fov;
	}

	public int getType() {
		return type;
	}

	public float[] getEyeView() {
		return eyeView;
	}

	public FieldOfView getFov() {
		return fov;
	}

	/** OpenGL projection of this eye's (possibly asymmetric) field of view. */
	public float[] getPerspective(float zNear, float zFar) {
		float l = -(float) Math.tan(Math.toRadians(fov.getLeft())) * zNear;
		float r = (float) Math.tan(Math.toRadians(fov.getRight())) * zNear;
		float b = -(float) Math.tan(Math.toRadians(fov.getBottom())) * zNear;
		float t = (float) Math.tan(Math.toRadians(fov.getTop())) * zNear;
		float[] m = new float[16];
		m[0] = 2 * zNear / (r - l);
		m[5] = 2 * zNear / (t - b);
		m[8] = (r + l) / (r - l);
		m[9] = (t + b) / (t - b);
		m[10] = -(zFar + zNear) / (zFar - zNear);
		m[11] = -1;
		m[14] = -2 * zFar * zNear / (zFar - zNear);
		return m;
	}
}
