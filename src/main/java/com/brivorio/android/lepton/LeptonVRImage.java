package com.brivorio.android.lepton;

import android.graphics.Bitmap;

import java.util.Hashtable;

/** A textured panel or 360 image shown in VR around the camera. */
public class LeptonVRImage {

	public static boolean IGNORE_CALLS = false;
	public static float currentDialogTheta = 0;
	public static float menuInitialCameraDist = 0;

	public boolean VRDialog, followTheta, active, depthMask, deleted;
	public float alpha = 1;
	public Hashtable<String, Sensor> sensors;
	// 360 images
	public boolean useDV, inner;
	public float texLeft, texTop, texW = 1, texH = 1;
	public float onPOT_X, onPOT_Y, onPOT_W = 1, onPOT_H = 1;
	public float ER_X, ER_Y, ER_W, ER_H;
	public float pixelWidth;

	/** A clickable area (u0, v0)-(u1, v1) of an image. */
	public static class Sensor {
		public LeptonVRImage image;
		public String id;
		public float u0, v0, u1, v1;

		public Sensor(LeptonVRImage image, String id, float u0, float v0, float u1, float v1) {
			this.image = image;
			this.id = id;
			this.u0 = u0;
			this.v0 = v0;
			this.u1 = u1;
			this.v1 = v1;
		}
	}

	public static LeptonVRImage createVRImage(String[] a) {
		return new LeptonVRImage();
	}

	public static void deleteVRImage(String[] a) {
	}

	public static void deleteAllVRImages() {
	}

	public static void setVRImagePosition(String[] a) {
	}

	public static void renderImages(boolean dialogsOnly) {
	}

	public void setVRImageBitmap(Bitmap bitmap) {
	}
}
