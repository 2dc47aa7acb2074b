package com.brivorio.android.lepton;

/** Point lights of the scene, drawn by the point-light shader program. */
public class PointLights {

	/** Hands the object's rotation to the point-light program for its normals. */
	public static void setNormalMatrix(LeptonObject object) {
		if (object.normalTransform != null) Uniforms.setUniformMatrix4x4(32, object.normalTransform);
	}

	/** Forgets lights placed around the VR camera; none are placed automatically here. */
	public static void resetAuto() {
	}
}
