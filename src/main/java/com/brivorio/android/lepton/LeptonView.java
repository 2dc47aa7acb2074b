package com.brivorio.android.lepton;

/**
 * Orbit camera: it looks at the target (x, y, z) from dist away, turned by theta about Y and
 * raised by phi, both in degrees; fov is the full vertical view angle in degrees. The eye sits at
 * target + dist * (sin(theta)cos(phi), -sin(phi), cos(theta)cos(phi)).
 */
public class LeptonView {

	public static LeptonView CAMERA = new LeptonView();

	public float x, y, z;
	public float theta, phi;
	public float dist = 10;
	public float fov = 45;

	/** Angles in degrees of a rotation Ry(th) * Rx(ph) * Rz(ps). */
	public static class EulerAngles {
		public float th, ph, ps;
	}

	/** Writes the camera's view matrix into m. */
	public void getViewMatrix(float[] m) {
		MatrUtil.loadIdentity(m);
		MatrUtil.translateApply(m, 0, 0, -dist);
		MatrUtil.rotateXApply(m, -phi);
		MatrUtil.rotateYApply(m, -theta);
		MatrUtil.translateApply(m, -x, -y, -z);
	}

	/**
	 * Blends the rotation (th0, ph0, ps0) into (th1, ph1, ps1) along the shortest arc; t = 0 gives
	 * the first, t = 1 the second.
	 */
	public void interpolateByMinAngle(EulerAngles out, float th0, float ph0, float ps0, float th1, float ph1, float ps1, float t) {
		double[] q0 = toQuaternion(th0, ph0, ps0);
		double[] q1 = toQuaternion(th1, ph1, ps1);
		double dot = q0[0] * q1[0] + q0[1] * q1[1] + q0[2] * q1[2] + q0[3] * q1[3];
		if (dot < 0) {
			dot = -dot;
			for (int i = 0; i < 4; i++) q1[i] = -q1[i];
		}
		double k0, k1;
		if (dot > 0.9995) {
			k0 = 1 - t;
			k1 = t;
		} else {
			double a = Math.acos(dot), s = Math.sin(a);
			k0 = Math.sin((1 - t) * a) / s;
			k1 = Math.sin(t * a) / s;
		}
		double w = k0 * q0[0] + k1 * q1[0], x = k0 * q0[1] + k1 * q1[1];
		double y = k0 * q0[2] + k1 * q1[2], z = k0 * q0[3] + k1 * q1[3];
		double len = Math.sqrt(w * w + x * x + y * y + z * z);
		w /= len; x /= len; y /= len; z /= len;
		// rotation matrix entries of the blended quaternion (row, column)
		double r02 = 2 * (x * z + w * y), r22 = 1 - 2 * (x * x + y * y);
		double r10 = 2 * (x * y + w * z), r11 = 1 - 2 * (x * x + z * z);
		double r12 = 2 * (y * z - w * x);
		out.th = (float) Math.toDegrees(Math.atan2(r02, r22));
		out.ph = (float) Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, -r12))));
		out.ps = (float) Math.toDegrees(Math.atan2(r10, r11));
	}

	/** Quaternion (w, x, y, z) of Ry(th) * Rx(ph) * Rz(ps). */
	private static double[] toQuaternion(float th, float ph, float ps) {
		double a = Math.toRadians(th) / 2, b = Math.toRadians(ph) / 2, c = Math.toRadians(ps) / 2;
		double[] qy = { Math.cos(a), 0, Math.sin(a), 0 };
		double[] qx = { Math.cos(b), Math.sin(b), 0, 0 };
		double[] qz = { Math.cos(c), 0, 0, Math.sin(c) };
		return mul(mul(qy, qx), qz);
	}

	private static double[] mul(double[] p, double[] q) {
		return new double[] {
			p[0] * q[0] - p[1] * q[1] - p[2] * q[2] - p[3] * q[3],
			p[0] * q[1] + p[1] * q[0] + p[2] * q[3] - p[3] * q[2],
			p[0] * q[2] - p[1] * q[3] + p[2] * q[0] + p[3] * q[1],
			p[0] * q[3] + p[1] * q[2] - p[2] * q[1] + p[3] * q[0] };
	}
}
