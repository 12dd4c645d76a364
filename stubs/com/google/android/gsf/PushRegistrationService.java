// Stand-in for the push registration service of Google Services Framework (package
// com.google.android.gsf), which answers the C2DM/GCM REGISTER and UNREGISTER service intents.
package com.google.android.gsf;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Answers REGISTER with a REGISTRATION broadcast to the calling package (taken from the "app"
 * PendingIntent) carrying a registration_id it generates and keeps for that package and sender, or
 * the error INVALID_SENDER when no sender is given; answers UNREGISTER with "unregistered" and
 * forgets the id. A test runs it with Robolectric.buildService(PushRegistrationService.class,
 * startedIntent).create().startCommand(0, 1).
 */
public class PushRegistrationService extends Service {

	public static final String REGISTER = "com.google.android.c2dm.intent.REGISTER";
	public static final String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
	public static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

	/** Registration ids by package and sender ("package/sender"). */
	private static final Map<String, String> ids = new HashMap<String, String>();

	/** The id kept for a package and sender, or null. */
	public static synchronized String getRegistrationId(String packageName, String sender) {
		return ids.get(packageName + "/" + sender);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		PendingIntent app = intent.getParcelableExtra("app");
		String packageName = app.getCreatorPackage();
		Intent answer = new Intent(REGISTRATION);
		answer.setPackage(packageName);
		answer.addCategory(packageName);
		synchronized (PushRegistrationService.class) {
			if (REGISTER.equals(intent.getAction())) {
				String sender = intent.getStringExtra("sender");
				if (sender == null || sender.length() == 0) {
					answer.putExtra("error", "INVALID_SENDER");
				} else {
					String key = packageName + "/" + sender;
					if (!ids.containsKey(key)) {
						ids.put(key, sender + ":" + UUID.randomUUID());
					}
					answer.putExtra("registration_id", ids.get(key));
				}
			} else if (UNREGISTER.equals(intent.getAction())) {
				ids.keySet().removeIf(k -> k.startsWith(packageName + "/"));
				answer.putExtra("unregistered", packageName);
			}
		}
		sendBroadcast(answer);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
