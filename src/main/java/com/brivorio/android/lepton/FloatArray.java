package com.brivorio.android.lepton;

/** A named array of floats. */
public class FloatArray {
	public String id;
	public float[] floats;

	public FloatArray(String id, int n) {
		this.id = id;
		this.floats = new float[n];
	}
}
