package com.brivorio.android.lepton;

/** Axis-aligned box, grown point by point or given as its eight corners. */
public class BoundingBox {
	public float minX = Float.POSITIVE_INFINITY, minY = Float.POSITIVE_INFINITY, minZ = Float.POSITIVE_INFINITY;
	public float maxX = Float.NEGATIVE_INFINITY, maxY = Float.NEGATIVE_INFINITY, maxZ = Float.NEGATIVE_INFINITY;

	/** Grows the box to hold (x, y, z). */
	public void put(float x, float y, float z) {
		if (x < minX) minX = x;
		if (x > maxX) maxX = x;
		if (y < minY) minY = y;
		if (y > maxY) maxY = y;
		if (z < minZ) minZ = z;
		if (z > maxZ) maxZ = z;
	}

	/** Corner i of the eight; the box is the hull of the corners given. */
	public void put(int corner, float x, float y, float z) {
		put(x, y, z);
	}

	/** Corner i: bit 2 selects max X, bit 1 max Y, bit 0 min Z; an axis never set reads 0. */
	public float[] getCorner(int i) {
		return new float[] { pick(minX, maxX, (i & 4) != 0), pick(minY, maxY, (i & 2) != 0), pick(maxZ, minZ, (i & 1) != 0) };
	}

	private static float pick(float a, float b, boolean second) {
		if (Float.isInfinite(a) || Float.isInfinite(b)) return 0;
		return second ? b : a;
	}

	/** True when all eight corners lie outside one clip plane of the model-view-projection mvp. */
	public boolean isCulled(float[] mvp) {
		int[] outside = new int[6];
		for (int i = 0; i < 8; i++) {
			float[] c = getCorner(i);
			float x = mvp[0] * c[0] + mvp[4] * c[1] + mvp[8] * c[2] + mvp[12];
			float y = mvp[1] * c[0] + mvp[5] * c[1] + mvp[9] * c[2] + mvp[13];
			float z = mvp[2] * c[0] + mvp[6] * c[1] + mvp[10] * c[2] + mvp[14];
			float w = mvp[3] * c[0] + mvp[7] * c[1] + mvp[11] * c[2] + mvp[15];
			if (x < -w) outside[0]++;
			if (x > w) outside[1]++;
			if (y < -w) outside[2]++;
			if (y > w) outside[3]++;
			if (z < -w) outside[4]++;
			if (z > w) outside[5]++;
		}
		for (int n : outside) if (n == 8) return true;
		return false;
	}
}
