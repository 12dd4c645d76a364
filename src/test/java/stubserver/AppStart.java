/*
 * Runs the app's start for tests that need the whole app. It grants the permissions, reports
 * external storage as mounted and takes InitActivity through setup. The intent InitActivity
 * started is then wrapped in a controller for GgeeActivity, which the caller has to drive through
 * its lifecycle itself.
 */
package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.norratro.GgeeActivity;
import com.norratro.vividruntime.gg_1666.InitActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;


/**
 * The app's start as the tests run it: the launcher opens InitActivity, which creates the SDK from
 * ggee_config (Development set: the staging servers, i.e. StubServer) and starts GgeeActivity.
 */
public final class AppStart {
	private AppStart() {
	}

	/** Runs InitActivity and returns the GgeeActivity it started, not yet created. */
	public static ActivityController<GgeeActivity> launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_WIFI_STATE,
				Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Intent started = shadowOf(init).getNextStartedActivity();
		return Robolectric.buildActivity(GgeeActivity.class, started);
	}
}
