package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.valtavo.AndroidExtension;
import com.valtavo.ExtensionDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.LinkedHashMap;
import java.util.Map;

import air.jp.boi.BoiLeague.AppEntry;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: plays the host's part under Robolectric. Android launches the app; the AIR runtime
 * creates each extension's context and calls the functions named in -Dcalls ("android 0; android 5"),
 * printing each return value and each status event. "restart" ends the app's process and launches it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
	private final Map<String, FREContext> extensions = new LinkedHashMap<String, FREContext>();
	private ActivityController<? extends Activity> game;

	@Test
	public void start() throws Exception {
		launch();
		for (String call : System.getProperty("calls", "").split(";")) {
			String[] words = call.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			if (words[0].equals("restart")) {
				game.pause().stop().destroy();
				ExtensionDataManager loaded = ExtensionDataManager.GetInstance();
				java.lang.reflect.Field first = ExtensionDataManager.class.getDeclaredField("mFirstFlag");
				first.setAccessible(true);
				first.setBoolean(loaded, false);
				launch();
				continue;
			}
			FREContext context = extensions.get(words[0]);
			FREObject[] args = new FREObject[words.length - 1];
			for (int i = 1; i < words.length; i++) {
				args[i - 1] = toObject(words[i]);
			}
			String name = context.getFunctions().keySet().iterator().next();
			FREObject result = context.getFunctions().get(name).call(context, args);
			System.out.println("> " + call.trim() + "\n< " + result);
			runHost();
			for (FREContext each : extensions.values()) {
				for (String[] event : each.statusEvents) {
					System.out.println("< event code=" + event[0] + " level=" + event[1]);
				}
				each.statusEvents.clear();
			}
		}
	}

	/** Launches the app as Android's launcher does and creates the extensions' contexts. */
	private void launch() {
		android.content.ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		if (android.provider.Settings.Secure.getString(resolver, android.provider.Settings.Secure.ANDROID_ID) == null) {
			// the device's id, made once per device
			android.provider.Settings.Secure.putString(resolver, android.provider.Settings.Secure.ANDROID_ID,
					Long.toHexString(new java.util.Random().nextLong()));
		}
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		main.setClassName(RuntimeEnvironment.getApplication(), AppEntry.class.getName());
		game = Robolectric.buildActivity(AppEntry.class, main).setup();
		System.out.println("= started " + game.get().getClass().getName());
		AndroidExtension.context = null;
		extensions.put("android", new AndroidExtension().createContext("android"));
	}

	/** Runs what the app handed to Android: started services, then the main looper. */
	private void runHost() throws Exception {
		Intent service;
		while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			Class<?> type = Class.forName(service.getComponent().getClassName());
			if (android.app.IntentService.class.isAssignableFrom(type)) {
				System.out.println("= service " + type.getName());
				Robolectric.buildIntentService((Class<? extends android.app.IntentService>) type, service).create().handleIntent();
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static FREObject toObject(String word) throws Exception {
		if (word.equals("true") || word.equals("false")) {
			return FREObject.newObject(Boolean.parseBoolean(word));
		}
		if (word.matches("-?\\d+")) {
			return FREObject.newObject(Integer.parseInt(word));
		}
		return FREObject.newObject(word);
	}
}
