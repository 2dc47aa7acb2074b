// Host stand-in for the device's screen-capture service (MediaProjectionManager and the system's
// consent screen): Robolectric has none. The consent screen the app starts is answered by
// answerConsent, as the user would; allowing it returns the grant, and getMediaProjection turns a
// granted result into a projection (ShadowMediaProjection).
package com.brivorio.android.lepton.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.robolectric.Shadows.shadowOf;

@Implements(MediaProjectionManager.class)
public class ShadowScreenCapture {

	@Implementation
	protected MediaProjection getMediaProjection(int resultCode, Intent resultData) {
		if (resultCode != Activity.RESULT_OK || resultData == null || resultData.getIBinderExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION) == null) return null;
		return ReflectionHelpers.callConstructor(MediaProjection.class, ClassParameter.from(Context.class, RuntimeEnvironment.getApplication()), ClassParameter.from(IMediaProjection.class, null));
	}

	/**
	 * The user's answer on the consent screen the activity started last; false when it started
	 * none.
	 */
	public static boolean answerConsent(Activity activity, boolean allow) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
		if (asked == null) return false;
		Intent grant = null;
		if (allow) {
			Bundle extras = new Bundle();
			extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
			grant = new Intent().putExtras(extras);
		}
		shadow.receiveResult(asked.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, grant);
		return true;
	}
}
