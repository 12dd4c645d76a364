/*
 * Writes one error-level log line about a failed launch: package, app version, locale, device
 * model and Android release.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.os.Build;

/**
 * 起動エラー報告
 * No report endpoint is configured, so the report is written to the log.
 */
public class ErrorReporter {
	/**
	 * Used only to read the package name for the report.
	 */
	private final Context context;

	public ErrorReporter(Context context) {
		this.context = context;
	}

	public void report(String locale, String appVersionName) {
		RuntimeLog.e("launch error report package:" + context.getPackageName() + " version:" + appVersionName
				+ " locale:" + locale + " device:" + Build.MODEL + " android:" + Build.VERSION.RELEASE);
	}
}
