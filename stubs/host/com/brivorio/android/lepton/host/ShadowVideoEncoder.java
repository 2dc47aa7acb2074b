// Host stand-in for the device's video encoder behind MediaRecorder: Robolectric's MediaRecorder
// shadow keeps the settings and states but writes no file. Here, while recording, each frame that
// reaches the recorder's input surface is encoded into the output file at the set bit rate and
// frame rate. Robolectric composes no pixels, so an encoded frame is the bit rate's share of bytes,
// all zero: the file's length follows the bit rate and the recording's length, as a device's does.
package com.brivorio.android.lepton.host;

import android.graphics.SurfaceTexture;
import android.media.MediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurface;

@Implements(MediaRecorder.class)
public class ShadowVideoEncoder extends ShadowMediaRecorder {

	private FileOutputStream out;

	@Implementation
	protected synchronized void start() {
		super.start();
		try {
			out = new FileOutputStream(getOutputPath());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (getVideoSource() != MediaRecorder.VideoSource.SURFACE) return;
		SurfaceTexture input = ((ShadowSurface) Shadow.extract(getSurface())).getSurfaceTexture();
		input.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
			public void onFrameAvailable(SurfaceTexture surfaceTexture) {
				encode();
			}
		});
	}

	private synchronized void encode() {
		if (out == null) return;
		try {
			out.write(new byte[getVideoEncodingBitRate() / 8 / getVideoFrameRate()]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	@Implementation
	protected synchronized void stop() {
		super.stop();
		try {
			if (out != null) out.close();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		out = null;
	}
}
