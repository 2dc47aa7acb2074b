/*
 * Holds a brightness and contrast filter for one named material. The filter is read from XML
 * attributes, can be copied or blended between two filters, and is attached to its material by
 * apply. setFilterTexture turns the filter into a 256-texel grey ramp on texture unit 3, and
 * rebuilds the ramp only after a change has set dirty.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import org.xml.sax.Attributes;

/**
 * A colour filter of a waypoint: brightness and contrast applied to material mat
 * through a 256-entry colour curve texture (texture unit 3).
 */
public class FilterMaterial {

	public String mat;
	public float brightness = 0, contrast = 1;
	public boolean colorCurveSet;
	/**
	 * One-element array so that glGenTextures can write the texture name into it; -1 means no
	 * texture has been made yet.
	 */
	private int[] texID = { -1 };
	private boolean dirty = true;

	public FilterMaterial(Attributes a) {
		if (a == null) return;
		mat = LeptonModel.getStringValue(a, "mat", null);
		brightness = LeptonModel.getFloatValue(a, "brightness", 0);
		contrast = LeptonModel.getFloatValue(a, "contrast", 1);
	}

	public void copyTo(FilterMaterial dest, boolean withMaterial) {
		if (withMaterial) dest.mat = mat;
		dest.brightness = brightness;
		dest.contrast = contrast;
		dest.dirty = true;
	}

	/**
	 * Linear blend: t 0.5 between brightness 0 and 0.2 gives 0.1. The material name always comes
	 * from a.
	 */
	public void interpolate(float t, FilterMaterial a, FilterMaterial b) {
		mat = a.mat;
		brightness = a.brightness + (b.brightness - a.brightness) * t;
		contrast = a.contrast + (b.contrast - a.contrast) * t;
		dirty = true;
	}

	/** Puts this filter on its material. */
	public void apply() {
		colorCurveSet = true;
		if (mat == null || Lepton.MODEL == null) return;
		LeptonMaterial material = Lepton.MODEL.materialsByName.get(mat);
		if (material != null) material.filterMaterial = this;
	}

	/** The curve of one channel value v in 0..1. */
	public float curve(float v) {
		// Contrast scales around mid-grey, then brightness shifts the result. For example, v 0.2
		// with contrast 1 and brightness 0.1 gives 0.3, and v 0.75 with contrast 2 gives 1, the
		// upper clamp.
		float c = (v - 0.5f) * contrast + 0.5f + brightness;
		return c < 0 ? 0 : c > 1 ? 1 : c;
	}

	public void setFilterTexture() {
		if (texID[0] == -1) GLES20.glGenTextures(1, texID, 0);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		if (dirty) {
			ByteBuffer data = ByteBuffer.allocateDirect(256 * 4);
			for (int i = 0; i < 256; i++) {
				byte c = (byte) (curve(i / 255f) * 255);
				data.put(c).put(c).put(c).put((byte) 255);
			}
			data.position(0);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 256, 1, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, data);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			dirty = false;
		}
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		Uniforms.setUniform1i(26, 3);
	}
}
