// Stand-in for the Google VR SDK (com.google.vr.sdk.base), which no Maven registry serves: a
// GLSurfaceView that drives a StereoRenderer the way the SDK does, one frame at a time:
// onNewFrame with the head pose, onDrawEye for the left and the right eye, onFinishFrame.
package com.google.vr.sdk.base;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GvrView extends GLSurfaceView {

	/** The app's side of a stereo frame. */
	public interface StereoRenderer {
		void onNewFrame(HeadTransform headTransform);

		void onDrawEye(Eye eye);

		void onFinishFrame(Viewport viewport);

		void onSurfaceChanged(int width, int height);

		void onSurfaceCreated(EGLConfig config);

		void onRendererShutdown();
	}

	/** Distance between the eyes in metres. */
	public static final float IPD = 0.064f;
	/** Half angle of each eye's view in degrees. */
	public static final float HALF_FOV = 45f;

	private StereoRenderer stereoRenderer;
	private final float[] headView = new float[16];
	private int width, height;

	public GvrView(Context context) {
		super(context);
		headView[0] = headView[5] = headView[10] = headView[15] = 1;
	}

	/** The head's pose as a head-view matrix, as the headset's sensors report it. */
	public synchronized void setHeadView(float[] m) {
		System.arraycopy(m, 0, headView, 0, 16);
	}

	public void setRenderer(StereoRenderer renderer) {
		stereoRenderer = renderer;
		setEGLContextClientVersion(2);
		super.setRenderer(new Renderer() {
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				stereoRenderer.onSurfaceCreated(config);
			}

			public void onSurfaceChanged(GL10 gl, int w, int h) {
				width = w;
				height = h;
				stereoRenderer.onSurfaceChanged(w, h);
			}

			public void onDrawFrame(GL10 gl) {
				drawStereoFrame();
			}
		});
	}

	/** One stereo frame: the head pose, then each eye, then the finish. */
	public synchronized void drawStereoFrame() {
		stereoRenderer.onNewFrame(new HeadTransform(headView));
		FieldOfView fov = new FieldOfView(HALF_FOV, HALF_FOV, HALF_FOV, HALF_FOV);
		for (int type = Eye.Type.LEFT; type <= Eye.Type.RIGHT; type++) {
			float[] eyeView = headView.clone();
			// the eye sits half the IPD left or right of the head: view = T(-offset) * head view
			float offset = (type == Eye.Type.LEFT ? -IPD : IPD) / 2;
			for (int c = 0; c < 4; c++) eyeView[c * 4] -= offset * eyeView[c * 4 + 3];
			stereoRenderer.onDrawEye(new Eye(type, eyeView, fov));
		}
		Viewport viewport = new Viewport();
		viewport.setViewport(0, 0, width, height);
		stereoRenderer.onFinishFrame(viewport);
	}

	public void shutdown() {
		if (stereoRenderer != null) stereoRenderer.onRendererShutdown();
	}
}
