/*
 * Shared setup for the social tests. startSdk resets the stub server, registers the app's consumer
 * key and secret, and creates GgeeSdk as InitActivity does. signIn then puts the user's session
 * cookie and shared key in place. offMain runs blocking SDK calls on a separate thread and
 * rethrows their exceptions on the caller's thread. await drives the main looper until a callback
 * has filled a reference. The SDK must exist before signIn, because signIn reads the server
 * address from ServiceManager.
 */
package com.norratro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.CookieManager;

import com.norratro.service.ServiceManager;
import com.norratro.utils.service.SessionCookieUtil;
import com.norratro.vividruntime.gg_1666.R;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * What the social tests share: the SDK made as InitActivity makes it, a signed-in user, waiting for
 * a worker's callback on the main looper.
 */
public final class SocialTestSupport {
	/**
	 * Class name passed to GgeeSdk.createInstance together with the config, app name, icon and
	 * service id.
	 */
	public static final String APP_CLASS = "com.norratro.vividruntime.gg_1666.ExtensionAppEntry";

	private SocialTestSupport() {
	}

	/** Starts the stand-in server afresh and makes the SDK for this service id, as InitActivity does. */
	public static StubServer startSdk(int serviceId) {
		StubServer server = StubServer.start();
		// Reset so each test starts from an empty server state, whatever earlier tests left
		// behind.
		server.reset();
		// the app's key and secret (ggee_config): from now on the server checks every signature
		server.setConsumer("gg1666-consumer-key", "gg1666-consumer-secret");
		Application app = RuntimeEnvironment.getApplication();
		GgeeSdk.createInstance(app, R.xml.ggee_config, app.getString(R.string.app_name), R.drawable.icon, APP_CLASS,
				serviceId);
		return server;
	}

	/**
	 * Signs this user in as the ticket login leaves it: the session cookie on the server address
	 * and the shared session key; returns the user number.
	 */
	public static String signIn(StubServer server, String email) {
		String cookie = server.signIn(email);
		// Old cookies are cleared first, so the server address carries only this user's session.
		CookieManager.getInstance().removeAllCookies(null);
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(), cookie);
		SessionCookieUtil.setSharedKey(RuntimeEnvironment.getApplication(), cookie);
		return server.userNo(email);
	}

	/** Runs the main looper until the value is set (a worker posted its callback). */
	public static <T> T await(AtomicReference<T> ref) {
		// Gives up after 20 seconds with an AssertionError, so a callback that never comes fails
		// the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (ref.get() == null) {
			// Running the looper each pass delivers callbacks that the worker posted to the main
			// thread; the 5 ms sleep lets the worker make progress in between.
			shadowOf(Looper.getMainLooper()).idle();
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no callback");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return ref.get();
	}

	/** Runs a blocking SDK call on a worker thread, as a game must (not the thread that made the SDK). */
	public static <T> T offMain(Callable<T> call) throws Exception {
		// Holds either the call's value or the exception it threw.
		AtomicReference<Object> result = new AtomicReference<Object>();
		Thread t = new Thread(() -> {
			try {
				result.set(call.call());
			} catch (Exception e) {
				result.set(e);
			}
		});
		t.start();
		// join waits at most 20 seconds. If the call has not finished by then, the result is still
		// null and null is returned.
		t.join(20000);
		// Rethrowing on the caller's thread keeps the original class and message, which the fails
		// helper in PurchaseTest compares.
		if (result.get() instanceof Exception) {
			throw (Exception) result.get();
		}
		@SuppressWarnings("unchecked")
		T ret = (T) result.get();
		return ret;
	}

	/** The access token of the signed-in user, as AccessTokenAsyncTask gets it. */
	public static String accessToken() throws Exception {
		return offMain(Network::getAccessToken);
	}
}
