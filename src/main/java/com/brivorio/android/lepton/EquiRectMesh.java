/*
 * Builds a unit-sphere triangle mesh whose texture coordinates map into an equirectangular region
 * of an image texture. The constructor first derives the region ER_X/ER_Y/ER_W/ER_H on the image,
 * then walks 36 latitude by 72 longitude bands of 5 degrees each. vert appends each corner as
 * eight floats: position, u and v, and a normal equal to the position.
 */
package com.brivorio.android.lepton;

import android.util.Log;

public class EquiRectMesh {
	private static String TAG = "Lepton";
	public static int fCount;
	public static int vcnt;
	public float [] mesh;
	private LeptonVRImage image;

	public EquiRectMesh (LeptonVRImage vrImage) {
  		image = vrImage;
  		fCount = 5112;
  		mesh = new float [fCount * 3 * 8];
		vcnt = 0;

		// DV images use the top half of the texture
		if (image.useDV) {
			image.texLeft = 0.0f;
			image.texTop  = 0.0f;
			image.texW    = 1.0f;
			image.texH    = 0.5f;
		}

		// calculate regular EquiRect mapping on padded POT texture
		image.ER_X = image.onPOT_X + image.texLeft * image.onPOT_W;
		image.ER_W =                 image.onPOT_W * image.texW;
		image.ER_Y = image.onPOT_Y + image.texTop  * image.onPOT_H;
		image.ER_H =                 image.onPOT_H * image.texH;
		Log.w (TAG, "createSpherical texLeft="+image.texLeft+" texTop="+image.texTop+" texW="+image.texW+" texH="+image.texH);
		Log.w (TAG, "createSpherical onPOT_X="+image.onPOT_X+" onPOT_Y="+image.onPOT_Y+" onPOT_W="+image.onPOT_W+" onPOT_H="+image.onPOT_H);
		Log.w (TAG, "createSpherical X="+image.ER_X+" Y="+image.ER_Y+" W="+image.ER_W+" H="+image.ER_H);

		// build the sphere from latitude/longitude bands of triangles
       	double phiDelta0   = Math.PI / 36;
       	double thetaDelta0 = 2 * Math.PI / 72;
       	double phi0 = -Math.PI / 2;
       	for (int vPos = 0; vPos < 36; vPos++) {
           	double phi1 = phi0 + phiDelta0;
           	double theta0 = 0;
           	for (int hPos = 0; hPos < 72; hPos++) {
                double theta1 = theta0 + thetaDelta0;
            	// The band at the bottom pole skips its first triangle and the band at the top
            	// pole skips its second, since each would have two corners on the pole. This gives
            	// 72*70 = 5040 triangles, and vcnt, counted in floats, ends as 15120 vertices.
            	if (vPos > 0) {
                   	vert (phi0, theta0);
                   	vert (phi0, theta1);
                   	vert (phi1, theta0);
               	}
            	if (vPos < 35) {
                   	vert (phi0, theta1);
                   	vert (phi1, theta1);
                   	vert (phi1, theta0);
	               }
	               theta0 = theta1;
	           }
	           phi0 = phi1;
	       }
	       vcnt /= 8;
	       Log.w (TAG,"Created "+vcnt+" vertices");
	}


	private void vert (double lat, double lon) {
		float sLat = (float) Math.sin (lat);
		float cLat = (float) Math.cos (lat);
		float x = (float) (Math.cos(lon) * Math.abs(cLat));
		float z = (float) (Math.sin(lon) * Math.abs(cLat));
		mesh [vcnt++] = x;
		mesh [vcnt++] = sLat;
        mesh [vcnt++] = z;
		float u = (float) (image.ER_X +        (lon / (2 * Math.PI)) * image.ER_W);
		// Keeps u at least one pixelWidth inside the region, so longitudes 0 and 2π sample inside
		// its edges rather than on them.
		if (u >= image.ER_X+image.ER_W - image.pixelWidth) {
			u = image.ER_X+image.ER_W - image.pixelWidth;
		} else
		if (u <= image.ER_X + image.pixelWidth) {
			u = image.ER_X + image.pixelWidth;
		}
		// The inner view mirrors horizontally within the region.
		mesh [vcnt++] = image.inner ? 2*image.ER_X + image.ER_W - u : u;
		// Latitude -π/2 maps to ER_Y+ER_H and π/2 maps to ER_Y.
		mesh [vcnt++] = (float) (image.ER_Y + (1 - ((lat + (Math.PI/2)) / Math.PI)) * image.ER_H);
		mesh [vcnt++] = x;
		mesh [vcnt++] = sLat;
		mesh [vcnt++] = z;
	}
}
