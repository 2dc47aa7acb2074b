// Host stand-in for a screen-capture projection (MediaProjection), which Robolectric lacks. Its
// virtual display is a real one of Robolectric's DisplayManager; with the auto-mirror flag it
// mirrors the screen into the given surface, FRAMES_PER_SECOND frames a second in real time, until
// the display or the surface is released or the projection stopped. Robolectric composes no
// pixels, so a frame is queued on the surface with nothing drawn in it.
package com.brivorio.android.lepton.host;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection {

	public static final int FRAMES_PER_SECOND = 30;

	private DisplayManager displayManager;
	private volatile boolean stopped;

	@Implementation
	protected void __constructor__(Context context, IMediaProjection impl, DisplayManager displayManager) {
		this.displayManager = displayManager;
	}

	@Implementation
	protected VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, int flags, final Surface surface, VirtualDisplay.Callback callback, Handler handler) {
		final VirtualDisplay display = displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
		if (surface != null && (flags & DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR) != 0) new Thread(new Runnable() {
			public void run() {
				while (!stopped && display.getDisplay().isValid()) {
					try {
						Canvas frame = surface.lockCanvas(null);
						surface.unlockCanvasAndPost(frame);
					} catch (IllegalStateException released) {
						return;
					}
					try {
						Thread.sleep(1000 / FRAMES_PER_SECOND);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "mirror " + name).start();
		return display;
	}

	@Implementation
	protected void stop() {
		stopped = true;
	}
}
