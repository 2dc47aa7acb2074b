package com.brivorio.android.lepton;

/** Point lights of the scene, drawn by the point-light shader program. */
public class PointLights {

	private static boolean autoPlaced;

	/** Hands the object's rotation to the point-light program for its normals. */
	public static void setNormalMatrix(LeptonObject object) {
		if (object.normalTransform != null) Uniforms.setUniformMatrix4x4(32, object.normalTransform);
	}

	/** Lights placed automatically are placed again on the next frame. */
	public static void resetAuto() {
		autoPlaced = false;
	}
}
