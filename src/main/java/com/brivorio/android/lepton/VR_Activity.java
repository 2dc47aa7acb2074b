package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

import com.google.vr.sdk.base.GvrView;

/** The VR activity: the scene on a Google VR view, one image per eye. */
public class VR_Activity extends Activity {

	public enum StartedFrom { APP, VR }

	public static VR_Activity activity;
	public static StartedFrom STARTED_FROM = StartedFrom.APP;
	public static boolean VR_ONLY_MODE = false;
	public static boolean LOAD_ON_SECOND_RESUME = false;

	private GvrView gvrView;

	/**
	 * Enters VR (this activity over the launcher activity) or leaves it. The VR view has its own
	 * GL context, so the model is loaded again on its first frame, and again in the launcher's
	 * view on the way back.
	 */
	public static void activate(boolean on, String page, boolean fromEmulation) {
		if (on) {
			VR.ACTIVE = true;
			VR.REQUEST_VR_SWAP_TO = true;
			StereoRenderer.VR_CAMERA_SET = false;	// the VR camera starts where the orbit camera is
			Lepton.activity.startActivity(new Intent(Lepton.activity, VR_Activity.class));
		} else if (activity != null) {
			activity.finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		gvrView = new GvrView(this);
		gvrView.setRenderer(new StereoRenderer());
		// the viewer's button touches the screen: the trigger
		gvrView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) VR_Controller.trigger();
				return true;
			}
		});
		setContentView(gvrView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		gvrView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		gvrView.onPause();
	}

	@Override
	protected void onDestroy() {
		gvrView.shutdown();
		activity = null;
		VR.ACTIVE = false;
		LeptonRenderer.MODEL_TO_LOAD = LeptonRenderer.MODEL_LOADED;
		super.onDestroy();
	}
}
