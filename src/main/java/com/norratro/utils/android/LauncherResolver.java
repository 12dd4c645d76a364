/*
 * Finds which activity of this package the launcher starts, by asking the package manager for the
 * package's launch intent.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.Intent;

/**
 * 自アプリのランチャーActivityを解決する
 */
public final class LauncherResolver {

	private LauncherResolver() {
	}

	/**
	 * The class name of this package's MAIN/LAUNCHER activity, or "" when there is none.
	 */
	public static String getLauncherClassName(Context context) {
		try {
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			// The launch intent is null when no MAIN/LAUNCHER activity is declared, and a missing
			// component is treated the same way, so callers get "" rather than null.
			if (intent != null && intent.getComponent() != null) {
				return intent.getComponent().getClassName();
			}
		} catch (Exception e) {
			RuntimeLog.e("getLauncherClassName error", e);
		}
		return "";
	}

	public static String getLauncherClass(Context context) {
		return getLauncherClassName(context);
	}
}
