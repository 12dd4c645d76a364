/*
 * Decides whether fit-to-screen display applies: the device must have a large screen, and the
 * user's own choice is kept in a private preferences file.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * 画面フィット表示の設定
 */
public final class DispUtil {
	private static final String PREF_FILE = "ggee_disp";
	private static final String KEY_FIT = "fit_ui";

	private DispUtil() {
	}

	/**
	 * True on large and extra-large screens, where the game can be shown scaled to fit.
	 */
	public static boolean isAppDispFit(Resources res) {
		// The mask keeps only the size bits; LARGE and XLARGE are the only values at or above
		// LARGE, so small, normal and undefined sizes return false.
		int size = res.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * The user's fit-to-screen choice; false until it is stored.
	 */
	public static boolean getUserSetting(Context context) {
		return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).getBoolean(KEY_FIT, false);
	}

	public static void setUserSetting(Context context, boolean fit) {
		// commit stores the choice synchronously, so getUserSetting sees it at once.
		context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE).edit().putBoolean(KEY_FIT, fit).commit();
	}
}
