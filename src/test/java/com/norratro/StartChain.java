/*
 * Rebuilds the app's launch path in Robolectric so tests can run the real start chain. device
 * resets the stub server, grants the manifest permissions, mounts storage and clears cookies and
 * dialogs. It also empties or replaces the singletons, through reflection, so each test behaves
 * like a new process. launch follows started activities from the launcher intent to the last one.
 * start and runAndWait join the worker threads an activity started and then run what they posted
 * to the main looper. until polls a condition while driving the looper, js invokes the page bridge
 * by reflection, and find searches a view tree.
 */
package com.norratro;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.norratro.service.ServiceManager;
import com.norratro.vividruntime.GgeeSdkAPI;
import com.norratro.vividruntime.GgeeSdkAPIExtension;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * The app's start as Android runs it (the launcher opens ExtensionAppEntry, which hands over to
 * InitActivity, which makes the SDK and opens GgeeActivity), on a device that has what the
 * manifest asks for, in a fresh process, against the stand-in server.
 */
public final class StartChain {
	/**
	 * Granted in device so permission checks during startup pass.
	 */
	public static final String[] PERMISSIONS = { Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.INTERNET, Manifest.permission.WRITE_EXTERNAL_STORAGE };

	private StartChain() {
	}

	/** A fresh process on a device with storage and the checked permissions; the server afresh. */
	public static StubServer device() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		// the app's key and secret (ggee_config): the server checks every signature
		server.setConsumer("gg1666-consumer-key", "gg1666-consumer-secret");
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(PERMISSIONS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CookieManager.getInstance().removeAllCookies(null);
		ShadowDialog.reset();
		// Setting the static field to null means the next createInstance builds a new SDK instead
		// of reusing one from an earlier test.
		Field sdk = GgeeSdk.class.getDeclaredField("instance");
		sdk.setAccessible(true);
		sdk.set(null, null);
		fresh(PurchaseBridge.class);
		fresh(GgeeSdkAPI.class);
		// Cleared so no Context from an earlier test is kept.
		GgeeSdkAPIExtension.context = null;
		return server;
	}

	/**
	 * Replaces a singleton's static "instance" with a new object from its no-argument constructor.
	 * It throws if either member is missing, so the class must declare both.
	 */
	private static void fresh(Class<?> singleton) throws Exception {
		Constructor<?> make = singleton.getDeclaredConstructor();
		make.setAccessible(true);
		Field instance = singleton.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, make.newInstance());
	}

	/** Runs the main looper until the app's own threads made the condition true. */
	public static void until(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		// The looper is idled once before the first check, so already-posted work counts. After
		// that it polls every 2 ms for at most 20 seconds.
		shadowOf(Looper.getMainLooper()).idle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(2);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Signs the user in as the login page leaves it (the SDK exists): the session cookie on the ticket server. */
	public static void signIn(StubServer server, String email) {
		// Adds the Secure attribute to the server's cookie before storing it for the server
		// address.
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
				server.signIn(email) + "; Secure");
	}

	/** Taps the app's icon: the chain's last screen (GgeeActivity, or what it started). */
	public static ActivityController<? extends Activity> launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Only the launcher's activity is marked as task root; every later screen is started with
		// taskRoot false.
		ActivityController<? extends Activity> screen = start(launcher, true);
		Intent next;
		// Each pass takes the activity the current screen started and starts it. The loop ends at
		// the first screen that starts nothing, and that screen is returned.
		while ((next = shadowOf(screen.get()).getNextStartedActivity()) != null) {
			screen = start(next, false);
		}
		return screen;
	}

	/** Starts the activity of the intent as Android would, runs the threads it starts to their end. */
	public static ActivityController<? extends Activity> start(Intent intent, boolean taskRoot) throws Exception {
		// The intent needs an explicit component. asSubclass throws ClassCastException when the
		// named class is not an Activity.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		shadowOf(controller.get()).setIsTaskRoot(taskRoot);
		runAndWait(controller::setup);
		return controller;
	}

	/** Runs the action, waits for the app's own threads it started, then runs what they posted. */
	public static void runAndWait(Runnable action) throws InterruptedException {
		// Threads alive before the action are snapshotted. Afterwards, only new threads whose
		// names start with "Thread-" are joined, up to 20 seconds each; that is the default name
		// of an unnamed Thread, so threads with other names are not waited for.
		Set<Thread> before = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		action.run();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(t) && t.getName().startsWith("Thread-")) {
				t.join(20000);
			}
		}
		// Runs what the joined threads posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the page's "vividruntime" bridge as the page's script does, and runs what it started. */
	public static Object js(WebView page, String method, Object... args) throws Exception {
		Object bridge = shadowOf(page).getJavascriptInterface("vividruntime");
		// Picks the first public method in getMethods order with this name and argument count;
		// parameter types are not compared.
		for (Method m : bridge.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				// A one-element array lets the lambda hand back the return value.
				Object[] result = new Object[1];
				runAndWait(() -> {
					try {
						// Invocation failures, including exceptions thrown by the bridge method,
						// are wrapped in an AssertionError.
						result[0] = m.invoke(bridge, args);
					} catch (ReflectiveOperationException e) {
						throw new AssertionError(e);
					}
				});
				return result[0];
			}
		}
		throw new AssertionError("no " + method);
	}

	/** The first view of this type under the view. */
	public static <T extends View> T find(View view, Class<T> type) {
		// Depth-first, checking the view itself before its children in child order; returns null
		// when nothing matches.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** ShadowWebView that also keeps what the page posted last (Robolectric keeps only loadUrl); robolectric.properties gives it to every test, so they share one sandbox. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The URL and body of the last postUrl call, overwritten by each post and null until the
		 * first one.
		 */
		public String postedUrl;
		public String postedBody;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			// The posted bytes are read as UTF-8, so tests can compare the form body as a string.
			postedBody = new String(postData, java.nio.charset.StandardCharsets.UTF_8);
		}
	}
}
