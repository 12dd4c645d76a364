/*
 * Holds one static set-up step that writes the start screen's activity class, service id, app id
 * and config id to the debug log.
 */
package com.norratro.utils;

import android.app.Activity;

import com.norratro.utils.android.RuntimeLog;

/**
 * Set-up step of the SDK's start screen, run before its start-up task. GgeeSdk.createInstance has
 * already configured the service, the servers and the app id, so this step only records, in the
 * log, the configuration the start screen runs with.
 */
public final class SdkInitializer {

	/**
	 * Private constructor: the class is used only through its static method.
	 */
	private SdkInitializer() {
	}

	public static void initialize(Activity activity, int serviceId, String appId, int configId) {
		// activity must be non-null, because its class name is read for the log line.
		RuntimeLog.d("SdkInitializer " + activity.getClass().getSimpleName() + " service:" + serviceId + " appId:"
				+ appId + " config:" + configId);
	}
}
