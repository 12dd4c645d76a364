package com.norratro.utils;

import android.app.Activity;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.RuntimeLog;

/**
 * Set-up that the SDK's start screen runs before its start-up task: the screen becomes the SDK's
 * current activity, so the social and purchase screens opened from the login page or the game
 * menu have a parent activity.
 */
public final class SdkInitializer {

	private SdkInitializer() {
	}

	public static void initialize(Activity activity, int serviceId, String appId, int configId) {
		RuntimeLog.d("SdkInitializer service:" + serviceId + " appId:" + appId + " config:" + configId);
		GgeeSdk.getInstance().setCurrentActivity(activity);
	}
}
