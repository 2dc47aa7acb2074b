// Stand-in for the Google VR SDK (com.google.vr.sdk.base), which no Maven registry serves.
package com.google.vr.sdk.base;

/** A rectangle of the framebuffer. */
public class Viewport {

	public int x, y, width, height;

	public void setViewport(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
