/*
 * Keeps small named device facts in a private preferences file, so they survive restarts and can
 * be read without probing again.
 */
package com.norratro.utils.android;

import android.content.Context;

/**
 * 端末情報の保存領域（例: "gl_renderer"）
 */
public final class DeviceInfoUtil {
	private static final String PREF_FILE = "ggee_device_info";

	private DeviceInfoUtil() {
	}

	/**
	 * @return the stored value, or "" when it has not been recorded
	 */
	public static String get(Context context, String key) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Records a value, for example the GL renderer name found by the probe view.
	 */
	public static void put(Context context, String key, String value) {
		// commit writes synchronously before returning, so the value is readable at once, but the
		// calling thread waits for the write.
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
