// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.utils.Logger): the SDK's log;
// setup records the app's package, which prefixes each line.
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.util.Log;

public final class Logger {
	private static String prefix = "";

	private Logger() {
	}

	public static void setup(Context context) {
		prefix = context.getPackageName() + ": ";
	}

	public static void error(String tag, String message, Throwable t) {
		Log.e(tag, prefix + message, t);
	}
}
