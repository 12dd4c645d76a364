/*
 * Prefixes every billing log line with the shared sPrefix and hands it to RuntimeLog at verbose,
 * debug, warn or error level. call and params append their arguments through Arrays.toString, so a
 * null argument prints as "null".
 */
package com.norratro.purchase.googlev3;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.util.Arrays;

/**
 * Log of the Google Play billing code, written through RuntimeLog with a "billing" prefix.
 */
final class BillingLog {

	/**
	 * Shared by every method and every caller. Until setContext runs, lines carry no package name;
	 * a later setContext replaces the prefix for everyone.
	 */
	private static String sPrefix = "billing: ";

	private BillingLog() {
	}

	/** Adds the package name of the app to the prefix. */
	static void setContext(Context context) {
		sPrefix = "billing(" + context.getPackageName() + "): ";
	}

	/** A call and its arguments. */
	static void call(String name, Object... args) {
		RuntimeLog.v(sPrefix + name + " " + Arrays.toString(args));
	}

	/** The start of a method and its parameters. */
	static void params(String name, Object... args) {
		RuntimeLog.v(sPrefix + name + " " + Arrays.toString(args));
	}

	static void end(String message) {
		RuntimeLog.v(sPrefix + message);
	}

	static void verbose(String message) {
		RuntimeLog.v(sPrefix + message);
	}

	static void debug(String message) {
		RuntimeLog.d(sPrefix + message);
	}

	static void info(String message) {
		RuntimeLog.d(sPrefix + message);
	}

	static void warn(String message) {
		RuntimeLog.w(sPrefix + message);
	}

	static void error(String message) {
		RuntimeLog.e(sPrefix + message);
	}

	static void alert(String message) {
		RuntimeLog.e(sPrefix + "ALERT " + message);
	}

	static void exception(String message, Throwable e) {
		RuntimeLog.e(sPrefix + message + " " + e);
	}
}
