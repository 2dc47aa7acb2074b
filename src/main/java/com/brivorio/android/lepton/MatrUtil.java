package com.brivorio.android.lepton;

/**
 * 4x4 matrix helpers on column-major float[16] arrays, as OpenGL stores them (translation at
 * 12..14). The ...Apply methods post-multiply: m = m * X. Angles are in degrees. Vector
 * transforms take points (w = 1).
 */
public class MatrUtil {

	private static final float[] temp = new float[32];

	public static void loadIdentity(float[] m) {
		for (int i = 0; i < 16; i++) m[i] = 0;
		m[0] = m[5] = m[10] = m[15] = 1;
	}

	public static void loadTranslate(float[] m, float x, float y, float z) {
		loadIdentity(m);
		m[12] = x;
		m[13] = y;
		m[14] = z;
	}

	/** dest = a * b; dest may be a or b. */
	public static void multiply(float[] dest, float[] a, float[] b) {
		synchronized (temp) {
			for (int c = 0; c < 4; c++) {
				for (int r = 0; r < 4; r++) {
					temp[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2] + a[12 + r] * b[c * 4 + 3];
				}
			}
			System.arraycopy(temp, 0, dest, 0, 16);
		}
	}

	/** dest = a * b for affine matrices (bottom rows 0 0 0 1). */
	public static void multiply4x3(float[] dest, float[] a, float[] b) {
		synchronized (temp) {
			for (int c = 0; c < 4; c++) {
				for (int r = 0; r < 3; r++) {
					temp[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2];
				}
			}
			temp[12] += a[12];
			temp[13] += a[13];
			temp[14] += a[14];
			temp[3] = temp[7] = temp[11] = 0;
			temp[15] = 1;
			System.arraycopy(temp, 0, dest, 0, 16);
		}
	}

	public static void translateApply(float[] m, float x, float y, float z) {
		for (int r = 0; r < 4; r++) m[12 + r] += m[r] * x + m[4 + r] * y + m[8 + r] * z;
	}

	public static void scaleApply(float[] m, float x, float y, float z) {
		for (int r = 0; r < 4; r++) {
			m[r] *= x;
			m[4 + r] *= y;
			m[8 + r] *= z;
		}
	}

	/** m = m * R(angle about the axis x, y, z). */
	public static void rotateApply(float[] m, float angle, float x, float y, float z) {
		float len = (float) Math.sqrt(x * x + y * y + z * z);
		if (len == 0) return;
		x /= len; y /= len; z /= len;
		float a = (float) Math.toRadians(angle);
		float s = (float) Math.sin(a), c = (float) Math.cos(a), nc = 1 - c;
		float[] r = new float[16];
		r[0] = x * x * nc + c;     r[4] = x * y * nc - z * s; r[8] = x * z * nc + y * s;
		r[1] = y * x * nc + z * s; r[5] = y * y * nc + c;     r[9] = y * z * nc - x * s;
		r[2] = x * z * nc - y * s; r[6] = y * z * nc + x * s; r[10] = z * z * nc + c;
		r[15] = 1;
		multiply(m, m, r);
	}

	public static void rotateXApply(float[] m, float angle) {
		rotateApply(m, angle, 1, 0, 0);
	}

	public static void rotateYApply(float[] m, float angle) {
		rotateApply(m, angle, 0, 1, 0);
	}

	public static void rotateZApply(float[] m, float angle) {
		rotateApply(m, angle, 0, 0, 1);
	}

	/** General 4x4 inverse; dest keeps its value when src is singular. */
	public static void inverse(float[] dest, float[] src) {
		float[] inv = new float[16];
		for (int i = 0; i < 16; i++) {
			int r = i % 4, c = i / 4;
			// inv[c][r] = cofactor of src at (row c, column r)
			float[] m3 = new float[9];
			int k = 0;
			for (int cc = 0; cc < 4; cc++) {
				if (cc == r) continue;
				for (int rr = 0; rr < 4; rr++) {
					if (rr == c) continue;
					m3[k++] = src[cc * 4 + rr];
				}
			}
			float det3 = m3[0] * (m3[4] * m3[8] - m3[5] * m3[7]) - m3[3] * (m3[1] * m3[8] - m3[2] * m3[7]) + m3[6] * (m3[1] * m3[5] - m3[2] * m3[4]);
			inv[i] = ((r + c) % 2 == 0 ? 1 : -1) * det3;
		}
		float det = src[0] * inv[0] + src[4] * inv[1] + src[8] * inv[2] + src[12] * inv[3];
		if (det == 0) return;
		for (int i = 0; i < 16; i++) dest[i] = inv[i] / det;
	}

	/** out[off..off+2] = inverse(3x3 part of m) * (x, y, z). */
	public static void matMulInverseNP(float x, float y, float z, float[] m, float[] out, int off) {
		float a = m[0], b = m[4], c = m[8];
		float d = m[1], e = m[5], f = m[9];
		float g = m[2], h = m[6], i = m[10];
		float A = e * i - f * h, B = -(d * i - f * g), C = d * h - e * g;
		float det = a * A + b * B + c * C;
		if (det == 0) return;
		float D = -(b * i - c * h), E = a * i - c * g, F = -(a * h - b * g);
		float G = b * f - c * e, H = -(a * f - c * d), I = a * e - b * d;
		out[off]     = (A * x + D * y + G * z) / det;
		out[off + 1] = (B * x + E * y + H * z) / det;
		out[off + 2] = (C * x + F * y + I * z) / det;
	}

	/** out[0..3] = m * (v[0], v[1], v[2], 1). */
	public static void multiplyByVec(float[] out, float[] m, float[] v) {
		multiplyByVec3XYZ(out, m, v[0], v[1], v[2]);
		if (out.length > 3) out[3] = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15];
	}

	/** out[0..2] = m * (v[off], v[off+1], v[off+2], 1). */
	public static void multiplyByVec3(float[] out, float[] m, float[] v, int off) {
		multiplyByVec3XYZ(out, m, v[off], v[off + 1], v[off + 2]);
	}

	public static void multiplyByVec3XYZ(float[] out, float[] m, float x, float y, float z) {
		float rx = m[0] * x + m[4] * y + m[8] * z + m[12];
		float ry = m[1] * x + m[5] * y + m[9] * z + m[13];
		float rz = m[2] * x + m[6] * y + m[10] * z + m[14];
		out[0] = rx;
		out[1] = ry;
		out[2] = rz;
	}

	/** out = m * v, v holding x, y, z, w. */
	public static void multiplyByVec4(float[] out, float[] m, float[] v) {
		float x = v[0], y = v[1], z = v[2], w = v[3];
		for (int r = 0; r < 4; r++) out[r] = m[r] * x + m[4 + r] * y + m[8 + r] * z + m[12 + r] * w;
	}

	public static float multiplyByVecY(float[] m, float[] v) {
		return m[1] * v[0] + m[5] * v[1] + m[9] * v[2] + m[13];
	}

	public static float multiplyByVecZ(float[] m, float[] v) {
		return multiplyByXYZ_Z(m, v[0], v[1], v[2]);
	}

	public static float multiplyByXYZ_Z(float[] m, float x, float y, float z) {
		return m[2] * x + m[6] * y + m[10] * z + m[14];
	}

	/** out[0..2] = normalized device coordinates of m * (v, 1). */
	public static void multiplyProjectionByVec3(float[] out, float[] m, float[] v) {
		float w = m[3] * v[0] + m[7] * v[1] + m[11] * v[2] + m[15];
		multiplyByVec3XYZ(out, m, v[0], v[1], v[2]);
		out[0] /= w;
		out[1] /= w;
		out[2] /= w;
	}

	/**
	 * Reads the rotation R = Ry(yaw) * Rx(pitch) * Rz(roll) of the matrix at src[off..off+15]:
	 * dst[0] yaw, dst[1] pitch, dst[2] roll, in degrees.
	 */
	public static void rotationMatrixToEulerAngles(float[] src, float[] dst, int off) {
		float r02 = src[off + 8], r22 = src[off + 10];
		float r10 = src[off + 1], r11 = src[off + 5], r12 = src[off + 9];
		if (r12 > 1) r12 = 1;
		if (r12 < -1) r12 = -1;
		dst[0] = (float) Math.toDegrees(Math.atan2(r02, r22));
		dst[1] = (float) Math.toDegrees(Math.asin(-r12));
		dst[2] = (float) Math.toDegrees(Math.atan2(r10, r11));
	}

	public static float vec3Length(float[] v) {
		return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
	}

	public static void vec3Normalize(float[] dest, float[] v) {
		float len = vec3Length(v);
		if (len == 0) return;
		dest[0] = v[0] / len;
		dest[1] = v[1] / len;
		dest[2] = v[2] / len;
	}
}
