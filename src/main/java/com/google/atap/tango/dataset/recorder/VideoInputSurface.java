package com.google.atap.tango.dataset.recorder;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

/**
 *  Creates a Surface that can be used as input to the video encoder.
 */
class VideoInputSurface {
    /**
     * Errors are reported by throwing RuntimeException from eglSetup and the EGL wrappers below,
     * not through return codes.
     */
    private static final String TAG = VideoInputSurface.class.getSimpleName();

    private Surface mSurface;

    private EGLDisplay mEGLDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext mEGLContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;

    /**
     * EGL config attribute requesting a surface that can be recorded by the video encoder.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    private EGLContext sharedContext;

    /**
     * Initializes EGL display and context and retrieves the associated EGLSurface.
     */
    public VideoInputSurface(Surface surface) {
        if (surface == null) {
            throw new NullPointerException();
        }
        this.mSurface = surface;
        eglSetup();
    }

    /**
     * Initializes EGL display and context as a shared context and retrieves the associated
     * EGLSurface.
     */
    public VideoInputSurface(Surface surface, EGLContext sharedContext) {
        if (surface == null) {
            throw new NullPointerException();
        }
        this.mSurface = surface;
        this.sharedContext = sharedContext;
        eglSetup();
    }

    /**
     * @return The context associated with this surface.
     */
    public EGLContext getContext() {
        return mEGLContext;
    }

    /**
     * Initializes EGL display and context (shared if a shared context was given) and retrieves
     * the associated EGLSurface.
     */
    private void eglSetup() {
        mEGLDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);

        if(EGL14.EGL_NO_DISPLAY == mEGLDisplay) {
            throw new RuntimeException("unable to get EGL14 display");
        }

        int[] version = new int[2];
        // EGL writes the major version to version[0] and the minor to version[1]; neither is read
        // afterwards.
        if(!EGL14.eglInitialize(mEGLDisplay, version, 0, version, 1)) {
            throw new RuntimeException("unable to initialize EGL14");
        }

        int[] attribToChooseConfig = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };

        // Configure EGL for recordable OpenGL ES 2.0, 24-bit RGB.
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Asks for at most one matching config. configs[0] is used for both the context and the
        // window surface, so the two always share one config.
        EGL14.eglChooseConfig(mEGLDisplay, attribToChooseConfig, 0, configs, 0, configs.length,
                numConfigs, 0);
        checkEglError("eglCreateContext RGB888+recordable ES2");

        // Configure context for OpenGL ES 2.0.
        int[] attrib_list = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };

        // A shared context can use textures and other objects created in sharedContext, for
        // example to draw a camera texture into the encoder.
        if(sharedContext != null) {
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], sharedContext,
                    attrib_list, 0);
        } else {
            mEGLContext = EGL14.eglCreateContext(mEGLDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    attrib_list, 0);
        }

        checkEglError("eglCreateContext");

        // Create a window surface, and attach it to the Surface we received.
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };

        mEGLSurface = EGL14.eglCreateWindowSurface(mEGLDisplay, configs[0], mSurface,
                surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
    }

    /**
     * Discard all resources held by this class, notably the EGL context.  Also releases the
     * Surface that was passed to our constructor.
     */
    public void release() {
        if (mEGLDisplay != EGL14.EGL_NO_DISPLAY) {
            // Unbind first, because EGL defers destroying a surface or context that is still
            // current on a thread.
            EGL14.eglMakeCurrent(mEGLDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(mEGLDisplay, mEGLSurface);
            EGL14.eglDestroyContext(mEGLDisplay, mEGLContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(mEGLDisplay);
        }
        // The Surface is released even if EGL setup never got a display. mSurface is null
        // afterwards, so release must be called only once.
        mSurface.release();
        mEGLDisplay = EGL14.EGL_NO_DISPLAY;
        mEGLContext = EGL14.EGL_NO_CONTEXT;
        mEGLSurface = EGL14.EGL_NO_SURFACE;
        mSurface = null;
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() {
        // EGL contexts are current per thread, so call this on the thread that will draw and swap.
        EGL14.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     */
    public boolean swapBuffers() {
        // A failed swap sets an EGL error, so checkEglError throws before false would be returned.
        boolean result = EGL14.eglSwapBuffers(mEGLDisplay, mEGLSurface);
        checkEglError("eglSwapBuffers");
        return result;
    }

    /**
     * Sends the presentation time stamp to EGL.
     *
     * @param nsecs Timestamp, in nanoseconds.
     */
    public void setPresentationTime(long nsecs) {
        // Stamps the frame that the next swapBuffers publishes, so call it before swapBuffers. The
        // encoder uses this value as the frame's timestamp.
        EGLExt.eglPresentationTimeANDROID(mEGLDisplay, mEGLSurface, nsecs);
        checkEglError("eglPresentationTimeANDROID");
    }

    /**
     * Checks for EGL errors.
     */
    private void checkEglError(String msg) {
        int error;
        // eglGetError also clears the error state, so each check only sees errors raised since the
        // previous query.
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new RuntimeException(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }
}
