package com.google.atap.tango.dataset.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoInputSurfaceTest {

    @Test
    public void setsUpOnAnEncoderSurfaceMakesCurrentStampsAndSwaps() {
        // Robolectric's MediaCodec.createInputSurface gives null (it is native), so the encoder's
        // input surface is a Surface over a SurfaceTexture, which ShadowSurface supports.
        Surface surface = new Surface(new SurfaceTexture(0));

        VideoInputSurface input = new VideoInputSurface(surface);
        // The context was created for OpenGL ES 2 (Robolectric's EGL14 shadow reports the
        // client version the context was created with).
        int[] version = new int[1];
        EGL14.eglQueryContext(EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY), input.getContext(),
                EGL14.EGL_CONTEXT_CLIENT_VERSION, version, 0);
        assertEquals(2, version[0]);

        input.makeCurrent();
        input.setPresentationTime(33_333_333L);
        assertTrue(input.swapBuffers());

        input.release();
        assertEquals(EGL14.EGL_NO_CONTEXT, input.getContext());
        assertFalse(surface.isValid());
    }
}
