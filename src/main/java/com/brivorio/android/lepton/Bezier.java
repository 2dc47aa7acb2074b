package com.brivorio.android.lepton;

import java.util.Hashtable;

/**
 * Easing curve: a cubic Bezier from (0,0) to (1,1) with control points (x1,y1) and (x2,y2), as
 * in CSS timing functions. eval maps elapsed time 0..1 to progress 0..1.
 */
public class Bezier {

	public static Hashtable<String, Bezier> bezierCurves = new Hashtable<String, Bezier>();

	static {
		bezierCurves.put("linear", new Bezier(0, 0, 1, 1));
		bezierCurves.put("ease", new Bezier(0.25f, 0.1f, 0.25f, 1));
		bezierCurves.put("ease-in", new Bezier(0.42f, 0, 1, 1));
		bezierCurves.put("ease-out", new Bezier(0, 0, 0.58f, 1));
		bezierCurves.put("ease-in-out", new Bezier(0.42f, 0, 0.58f, 1));
	}

	private float x1, y1, x2, y2;

	public Bezier(float x1, float y1, float x2, float y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	private static float curve(float p1, float p2, float s) {
		float r = 1 - s;
		return 3 * r * r * s * p1 + 3 * r * s * s * p2 + s * s * s;
	}

	public float eval(float t) {
		if (t <= 0) return 0;
		if (t >= 1) return 1;
		// find the curve parameter s whose x is t; x grows with s, so bisection converges
		float lo = 0, hi = 1, s = t;
		for (int i = 0; i < 30; i++) {
			s = (lo + hi) / 2;
			if (curve(x1, x2, s) < t) lo = s;
			else hi = s;
		}
		return curve(y1, y2, s);
	}
}
