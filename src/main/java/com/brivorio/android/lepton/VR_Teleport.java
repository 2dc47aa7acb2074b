package com.brivorio.android.lepton;

import java.util.Vector;

/** Floors the VR user can teleport onto. */
public class VR_Teleport {

	public static Vector<LeptonObject> planes = new Vector<LeptonObject>();

	public static void createPlane(LeptonObject object) {
		if (!planes.contains(object)) planes.add(object);
	}
}
