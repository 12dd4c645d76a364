/*
 * Runs the whole app under Robolectric in one test method. start prepares the device and launches
 * the app, then runs each entry of the semicolon-separated -Dcalls property in order. launch,
 * signIn and each extension call end with runHost. runHost starts the activities and services the
 * app asked for, then waits until the main looper, new threads and status events are quiet.
 * current tracks the last activity left standing, and both signIn and restart need it set.
 */
package example;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.norratro.service.ServiceManager;
import com.norratro.vividruntime.GgeeSdkAPIExtension;
import com.norratro.vividruntime.gg_1666.ExtensionAppEntry;
import com.valtavo.AndroidExtension;
import com.valtavo.ExtensionDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part under Robolectric, with the stand-in game server running.
 * Android launches ExtensionAppEntry as the launcher does and starts what the app starts
 * (InitActivity, GgeeActivity: the login page, or the game menu once signed in, then the game);
 * the AIR runtime creates each extension's context and calls the functions named in -Dcalls,
 * printing each return value and each status event. Besides "ggee CODE ARGS" and "android CODE ARGS":
 * "signin EMAIL" signs in on the login page as its user would, and the page starts the game;
 * "restart" ends the app's process and launches it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Extension contexts keyed by the first word of a call. Insertion order fixes the order in
	 * which runHost prints their events, and on restart launch replaces both entries in place.
	 */
	private final Map<String, FREContext> extensions = new LinkedHashMap<String, FREContext>();
	/**
	 * Threads alive before the first launch; runHost counts only threads outside this set as work
	 * still running.
	 */
	private final Set<Thread> known = new HashSet<Thread>();
	/**
	 * The last started activity that was not finishing after setup; signIn reads its view tree and
	 * restart finishes it.
	 */
	private Activity current;

	@Test
	public void start() throws Exception {
		StubServer.start();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the device's id, made once per device
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, Long.toHexString(new Random().nextLong()));
		// The snapshot is taken before launch, so Robolectric's and JUnit's own threads never keep
		// runHost busy.
		known.addAll(Thread.getAllStackTraces().keySet());
		launch();
		// Entries are split on ';' and each entry on whitespace: -Dcalls="ggee 5 true; restart"
		// gives the words [ggee, 5, true], then [restart].
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			// A blank entry, from an absent property or a trailing ';', trims to one empty word
			// and is skipped.
			if (words[0].isEmpty()) {
				continue;
			}
			System.out.println("> " + call.trim());
			if (words[0].equals("restart")) {
				// The extension's flag is reset before launching again, so the second launch
				// starts as after a new process, though the JVM and its other static state stay.
				current.finish();
				Field.reset();
				launch();
			} else if (words[0].equals("signin")) {
				signIn(words[1]);
			} else {
				// The first word must be a key that launch put; the remaining words become the
				// arguments.
				FREContext context = extensions.get(words[0]);
				FREObject[] args = new FREObject[words.length - 1];
				for (int i = 1; i < words.length; i++) {
					args[i - 1] = toObject(words[i]);
				}
				// Runs whichever function comes first in the context's function map, whatever its
				// name; the words only choose the context and the arguments.
				String name = context.getFunctions().keySet().iterator().next();
				System.out.println("< " + context.getFunctions().get(name).call(context, args));
				runHost();
			}
		}
	}

	/** Launches the app as Android's launcher does, and creates the extensions' contexts as the AIR runtime does. */
	private void launch() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main.setClassName(app, ExtensionAppEntry.class.getName());
		start(main, true);
		runHost();
		// The static contexts are cleared so nothing from a previous launch stays in them when
		// createContext runs again.
		AndroidExtension.context = null;
		GgeeSdkAPIExtension.context = null;
		extensions.put("ggee", new GgeeSdkAPIExtension().createContext("ggee"));
		extensions.put("android", new AndroidExtension().createContext("android"));
	}

	/** The user signs in on the login page; the page stores the e-mail and starts the game through its bridge. */
	private void signIn(String email) throws Exception {
		// The cookie goes to the server address with the Secure attribute, so the page's requests
		// there can carry the session.
		String cookie = StubServer.start().signIn(email);
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(), cookie + "; Secure");
		// Needs current to show the login page; findWebView returns null when its view tree holds
		// no WebView.
		WebView page = findWebView(current.getWindow().getDecorView());
		Object bridge = shadowOf(page).getJavascriptInterface("vividruntime");
		Method update = bridge.getClass().getMethod("ticket_updateUserInfo", String.class, String.class);
		// getMethod finds only public methods, and invoking them still needs setAccessible when
		// the bridge's class itself is not public.
		update.setAccessible(true);
		// Same order as the page: store the user as "1" and the e-mail, then launch the game.
		update.invoke(bridge, "1", email);
		Method launch = bridge.getClass().getMethod("ticket_launchGame");
		launch.setAccessible(true);
		launch.invoke(bridge);
		runHost();
	}

	private void start(Intent intent, boolean fromLauncher) throws Exception {
		ComponentName component = intent.getComponent();
		// An intent with no component, such as one the app started by action, is resolved through
		// the package manager and must resolve.
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
			component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
		}
		// asSubclass throws ClassCastException when the class is not an Activity.
		Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
		// an activity started by another one is not the root of its task
		shadowOf(controller.get()).setIsTaskRoot(fromLauncher);
		System.out.println("= start " + type.getName() + (intent.getExtras() != null ? " " + intent.getExtras() : ""));
		// setup runs create, start and resume, so onCreate already sees the task-root flag.
		controller.setup();
		// An activity that finishes during setup, such as one that only starts another, leaves
		// current on the previous activity.
		if (!controller.get().isFinishing()) {
			current = controller.get();
		}
	}

	/** Runs what the app handed to Android (started activities and services, its threads, the main looper) until it is idle. */
	private void runHost() throws Exception {
		// Stops only after 10 quiet rounds in a row, 50 ms apart, so at least 500 ms pass with
		// nothing to do. Any busy round resets idle to 0: busy, quiet, quiet, busy needs ten more
		// quiet rounds.
		for (int idle = 0; idle < 10; ) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = false;
			Intent next;
			while ((next = shadowOf(app).getNextStartedActivity()) != null) {
				start(next, false);
				busy = true;
			}
			while ((next = shadowOf(app).getNextStartedService()) != null) {
				Class<?> type = next.getComponent() == null ? Object.class : Class.forName(next.getComponent().getClassName());
				if (type == Object.class) {
					// for another package, such as the push service's
					System.out.println("= service of " + next.getPackage() + " " + next.getAction());
				} else if (android.app.IntentService.class.isAssignableFrom(type)) {
					System.out.println("= service " + type.getName());
					// An IntentService subclass is created and handed the intent. Any other
					// service class is taken off the queue without running, yet still counts as
					// busy.
					Robolectric.buildIntentService(type.asSubclass(android.app.IntentService.class), next).create().handleIntent();
				}
				busy = true;
			}
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// A thread started since the snapshot that is still runnable counts as work;
				// waiting or blocked threads do not.
				if (!known.contains(t) && t.isAlive() && t.getState() == Thread.State.RUNNABLE) {
					busy = true;
				}
			}
			for (FREContext each : extensions.values()) {
				// The code is at index 0 and the level at index 1. Events are cleared once
				// printed, so no later round prints them again.
				for (String[] event : each.statusEvents) {
					System.out.println("< event code=" + event[0] + " level=" + event[1]);
					busy = true;
				}
				each.statusEvents.clear();
			}
			idle = busy ? 0 : idle + 1;
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first in child order; returns the first WebView found, or null.
	 */
	private static WebView findWebView(android.view.View view) {
		if (view instanceof WebView) {
			return (WebView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				WebView found = findWebView(group.getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static FREObject toObject(String word) throws Exception {
		if (word.equals("true") || word.equals("false")) {
			return FREObject.newObject(Boolean.parseBoolean(word));
		}
		// An optional minus and digits become an int: "-12" gives -12 and "1.5" stays a string.
		// Digits past the int range make parseInt throw NumberFormatException.
		if (word.matches("-?\\d+")) {
			return FREObject.newObject(Integer.parseInt(word));
		}
		return FREObject.newObject(word);
	}

	/** What a new process starts without: the extension's loaded switches. */
	private static final class Field {
		/**
		 * Sets the private mFirstFlag of ExtensionDataManager's instance back to false by
		 * reflection; no other field is touched.
		 */
		static void reset() throws Exception {
			java.lang.reflect.Field first = ExtensionDataManager.class.getDeclaredField("mFirstFlag");
			first.setAccessible(true);
			first.setBoolean(ExtensionDataManager.GetInstance(), false);
		}
	}
}
