// Stand-in for the Chartboost ad SDK 3.x (com.chartboost.sdk.Chartboost). There is no ad network
// here: the shared instance keeps the app id and activity given to onCreate, and each call logs
// what the SDK would do for that app (tag "Chartboost"). Calls before onCreate throw, as the
// real SDK requires onCreate first.
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

public class Chartboost {
	private static final String TAG = "Chartboost";
	private static Chartboost shared;

	private Activity activity;
	private String appId;
	private int sessions;

	private Chartboost() {
	}

	public static synchronized Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	/**
	 * @param delegate the SDK's delegate; null for none
	 */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		if (appId == null || appId.length() == 0 || appSignature == null || appSignature.length() == 0) {
			throw new IllegalArgumentException("Chartboost app id and signature are required");
		}
		this.activity = activity;
		this.appId = appId;
		Log.d(TAG, "onCreate app:" + appId + " activity:" + activity);
	}

	public void startSession() {
		check();
		sessions++;
		Log.d(TAG, "startSession app:" + appId + " session:" + sessions);
	}

	public void showInterstitial() {
		check();
		Log.d(TAG, "showInterstitial app:" + appId);
	}

	public void showMoreApps() {
		check();
		Log.d(TAG, "showMoreApps app:" + appId);
	}

	public void onDestroy(Activity activity) {
		if (activity == this.activity) {
			this.activity = null;
		}
		Log.d(TAG, "onDestroy app:" + appId);
	}

	private void check() {
		if (appId == null) {
			throw new IllegalStateException("Chartboost.onCreate has not been called");
		}
	}
}
