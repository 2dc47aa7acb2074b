// Host stand-in for the device's text measuring: Robolectric's legacy graphics leave the bounds of
// Paint.getTextBounds empty, so a text drawn to its measure (the VR menus and dialogs) would be no
// wider than its margin. Here a line is as wide as its characters at an average glyph width of
// GLYPH_WIDTH times the text size, and as high as the text size, standing on the baseline.
package com.brivorio.android.lepton.host;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

@Implements(Paint.class)
public class ShadowTextMeasure extends ShadowPaint {

	public static final float GLYPH_WIDTH = 0.55f;

	@Implementation
	protected void getTextBounds(String text, int start, int end, Rect bounds) {
		bounds.set(0, -Math.round(getTextSize()), Math.round((end - start) * GLYPH_WIDTH * getTextSize()), 0);
	}
}
