// Stand-in for the Google VR SDK (com.google.vr.sdk.base), which no Maven registry serves.
package com.google.vr.sdk.base;

/** Half angles of an eye's view in degrees. */
public class FieldOfView {

	private final float left, right, bottom, top;

	public FieldOfView(float left, float right, float bottom, float top) {
		this.left = left;
		this.right = right;
		this.bottom = bottom;
		this.top = top;
	}

	public float getLeft() {
		return left;
	}

	public float getRight() {
		return right;
	}

	public float getBottom() {
		return bottom;
	}

	public float getTop() {
		return top;
	}
}
