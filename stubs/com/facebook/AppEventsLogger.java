// Stand-in for the Facebook SDK 3.x app events logger (com.facebook.AppEventsLogger). No events
// leave the device: activateApp counts the activations per app id in the app's preferences and
// logs them (tag "AppEventsLogger").
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	public static void activateApp(Context context, String applicationId) {
		if (applicationId == null || applicationId.length() == 0) {
			throw new IllegalArgumentException("applicationId is required");
		}
		SharedPreferences sp = context.getSharedPreferences("com.facebook.AppEventsLogger", Context.MODE_PRIVATE);
		int count = sp.getInt(applicationId, 0) + 1;
		sp.edit().putInt(applicationId, count).commit();
		Log.d(TAG, "activateApp app:" + applicationId + " package:" + context.getPackageName() + " count:" + count);
	}
}
