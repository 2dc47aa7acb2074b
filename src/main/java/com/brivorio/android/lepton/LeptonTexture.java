package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A material's texture: an image file of the model folder, a bitmap drawn by the app (box text),
 * or a dynamic texture whose image comes later (video, VR panels). load reads the bytes, decode
 * turns them into a GL texture on the GL thread.
 */
public class LeptonTexture {

	private static String TAG = "Lepton";

	public static boolean ON_DEMAND_TEXTURE_LOADING = false;
	/** GL name of the texture bound on unit 0; -1 when unknown. */
	public static int currentlyBoundTexture = -1;
	public static double progressiveUpdateStartTime = 0;

	public String imageName;
	public Thread loadingThread;
	public boolean hasAlpha;
	public Bitmap boxObjectBitmap;
	public VideoTexture videoTexture;
	public int width, height;

	private byte[] bytes;
	private int[] texID = { -1 };

	public LeptonTexture(String imageName) {
		this.imageName = imageName;
	}

	public LeptonTexture(Bitmap bitmap) {
		setBitmap(bitmap);
	}

	/** Reads the image file of the model folder; a CTFC-packed .ktx is unpacked, then unzipped when it was kept gzipped. */
	public void load() {
		if (imageName == null) return;
		byte[] b = ContentManagerQS.loadFileBytes(Lepton.BASE_DIR + "/" + imageName, Lepton.LEPTON_VIEWER || Lepton.INSTART_MODE);
		if (b == null) {
			Log.e(TAG, "Texture image " + imageName + " not found");
			return;
		}
		if (imageName.toLowerCase().endsWith(".ktx") && b.length > 8 && b[0] == (byte) 0xAD) {
			int size = ((b[4] & 0xff) << 24) | ((b[5] & 0xff) << 16) | ((b[6] & 0xff) << 8) | (b[7] & 0xff);
			byte[] out = new byte[size];
			if (new CTFC().decompressInPlace(b, out) != size) {
				Log.e(TAG, "Bad CTFC data in " + imageName);
				return;
			}
			b = out;
			if (size > 1 && b[0] == 0x1f && b[1] == (byte) 0x8b) try {	// gzip magic: KEEP_GZIPPED zipped it before the pack
				b = FileDecompressor.gunzip(new ByteArrayInputStream(b));
			} catch (IOException e) {
				Log.e(TAG, "Bad gzip data in " + imageName);
				return;
			}
		}
		bytes = b;
	}

	/** Makes the GL texture from the loaded bytes; runs on the GL thread. */
	public void decode() {
		if (bytes == null) return;
		if (bytes.length > 64 && new String(bytes, 1, 6).equals("KTX 11")) {
			decodeKTX();
			return;
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bitmap == null) {
			Log.e(TAG, "Texture image " + imageName + " can't be decoded");
			return;
		}
		bytes = null;
		hasAlpha = bitmap.hasAlpha();
		upload(bitmap);
	}

	/** A KTX file's compressed mip levels (ETC1, ASTC) go to GL as they are. */
	private void decodeKTX() {
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (b.getInt(12) != 0x04030201) b.order(ByteOrder.BIG_ENDIAN);
		int format = b.getInt(28), levels = Math.max(1, b.getInt(56));
		width = b.getInt(36);
		height = b.getInt(40);
		bind();
		int offset = 64 + b.getInt(60);
		for (int level = 0; level < levels && offset + 4 <= bytes.length; level++) {
			int size = b.getInt(offset);
			GLES20.glCompressedTexImage2D(GLES20.GL_TEXTURE_2D, level, format, Math.max(1, width >> level), Math.max(1, height >> level), 0, size, ByteBuffer.wrap(bytes, offset + 4, size));
			offset += 4 + (size + 3 & ~3);
		}
		bytes = null;
	}

	/** Uploads the bitmap drawn by the app. */
	public void loadBoxObjectTexture() {
		Bitmap bitmap = boxObjectBitmap;
		boxObjectBitmap = null;
		upload(bitmap);
	}

	/** Replaces the image of a dynamic texture. */
	public void setBitmap(Bitmap bitmap) {
		hasAlpha = bitmap.hasAlpha();
		boxObjectBitmap = bitmap;
	}

	private void upload(Bitmap bitmap) {
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		bind();
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
	}

	private void bind() {
		if (texID[0] == -1) GLES20.glGenTextures(1, texID, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
		currentlyBoundTexture = texID[0];
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
	}

	/** Binds the texture on unit 0 for the next draw. */
	public void setTexture(boolean wrapU, boolean wrapV, boolean onlyDepth) {
		if (videoTexture != null) {
			videoTexture.setVideoTexture();
			return;
		}
		if (texID[0] == -1) {
			Uniforms.setUniform1i(3, 0);
			return;
		}
		if (currentlyBoundTexture != texID[0]) {
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texID[0]);
			currentlyBoundTexture = texID[0];
		}
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrapU ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrapV ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE);
		if (!onlyDepth) Uniforms.setUniform1i(3, 1);
	}
}
