package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * The lighting of a phong material as a cube map on texture unit 2: each face holds ambient plus
 * diffuse in red, the specular highlight in green and chrome in blue, by the direction of the
 * normal. An empty map holds no light.
 */
public class LightMap {

	public static int currentlyBoundLightMapTexID = -1;
	private static final int SIZE = 16;

	private float ambient, diffuse, glossiness, specular, chrome;
	private boolean empty;
	private int[] texID = { -1 };

	public LightMap() {
		empty = true;
	}

	public LightMap(float ambient, float diffuse, float glossiness, float specular, float chrome) {
		this.ambient = ambient;
		this.diffuse = diffuse;
		this.glossiness = glossiness;
		this.specular = specular;
		this.chrome = chrome;
	}

	public void setLightMap() {
		if (texID[0] == -1) create();
		if (currentlyBoundLightMapTexID == texID[0]) return;
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texID[0]);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		currentlyBoundLightMapTexID = texID[0];
	}

	private void create() {
		GLES20.glGenTextures(1, texID, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_CUBE_MAP, texID[0]);
		for (int face = 0; face < 6; face++) {
			ByteBuffer data = ByteBuffer.allocateDirect(SIZE * SIZE * 3);
			for (int j = 0; j < SIZE; j++) {
				for (int i = 0; i < SIZE; i++) {
					float[] n = normal(face, (i + 0.5f) / SIZE * 2 - 1, (j + 0.5f) / SIZE * 2 - 1);
					// light from the viewer: the normal's z toward the eye
					float d = Math.max(0, n[2]);
					float red = empty ? 0 : Math.min(1, ambient + diffuse * d);
					float green = empty ? 0 : Math.min(1, specular * (float) Math.pow(d, 1 + glossiness * 100));
					float blue = empty ? 0 : Math.min(1, chrome * d);
					data.put((byte) (red * 255)).put((byte) (green * 255)).put((byte) (blue * 255));
				}
			}
			data.position(0);
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_CUBE_MAP_POSITIVE_X + face, 0, GLES20.GL_RGB, SIZE, SIZE, 0, GLES20.GL_RGB, GLES20.GL_UNSIGNED_BYTE, data);
		}
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_CUBE_MAP, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		currentlyBoundLightMapTexID = -1;
	}

	/** Unit direction of cube face face at face coordinates (s, t) in -1..1. */
	private static float[] normal(int face, float s, float t) {
		float[] v;
		switch (face) {
			case 0: v = new float[] { 1, -t, -s }; break;
			case 1: v = new float[] { -1, -t, s }; break;
			case 2: v = new float[] { s, 1, t }; break;
			case 3: v = new float[] { s, -1, -t }; break;
			case 4: v = new float[] { s, -t, 1 }; break;
			default: v = new float[] { -s, -t, -1 };
		}
		MatrUtil.vec3Normalize(v, v);
		return v;
	}
}
