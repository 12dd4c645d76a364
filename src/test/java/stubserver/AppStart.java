package stubserver;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.norratro.GgeeActivity;
import com.norratro.vividruntime.gg_1666.InitActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.HashSet;
import java.util.Set;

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

	/**
	 * Runs the action, waits for the plain threads it started (the app's own new Thread(...) work,
	 * e.g. the start-up check and the invite post), then runs what they posted to the UI thread.
	 */
	public static void runAndWait(Runnable action) throws InterruptedException {
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && !t.isDaemon() && t.getName().startsWith("Thread-")) {
				t.join(20000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
