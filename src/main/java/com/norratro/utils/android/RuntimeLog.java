/*
 * Wraps android.util.Log so that every SDK message goes out under one fixed tag and can be
 * filtered as a group. The upper-case methods only forward to the lower-case ones.
 */
package com.norratro.utils.android;

import android.util.Log;

/**
 * SDK共通のログ出力クラス
 * Lower-case methods write at their level; the upper-case forms (D, E, V) are the same levels
 * used by the connection and cookie code.
 */
public final class RuntimeLog {
	private static final String TAG = "GgeeSdk";

	private RuntimeLog() {
	}

	public static void v(String msg) {
		// String.valueOf turns a null message into "null", so Log always receives text.
		Log.v(TAG, String.valueOf(msg));
	}

	public static void d(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void w(String msg) {
		Log.w(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		Log.e(TAG, String.valueOf(msg));
	}

	public static void e(String msg, Throwable t) {
		Log.e(TAG, String.valueOf(msg), t);
	}

	public static void e(Throwable t) {
		// With only a throwable, its toString serves as the message and its stack trace follows.
		Log.e(TAG, String.valueOf(t), t);
	}

	public static void V(String msg) {
		v(msg);
	}

	public static void D(String msg) {
		d(msg);
	}

	public static void E(String msg) {
		e(msg);
	}

	public static void E(String msg, Throwable t) {
		e(msg, t);
	}
}
