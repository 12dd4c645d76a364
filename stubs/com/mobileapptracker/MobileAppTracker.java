// Stand-in for the MobileAppTracker (MAT) SDK (com.mobileapptracker.MobileAppTracker). Nothing is
// sent: the tracker keeps the identifiers it is given and logs each measurement with them (tag
// "MobileAppTracker"). getInstance is null until init, as in the SDK.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";
	private static MobileAppTracker instance;

	private final String advertiserId;
	private final String packageName;
	private boolean existingUser;
	private String googleAdvertisingId;
	private boolean limitAdTracking;
	private String androidId;
	private String deviceId;
	private String macAddress;
	private String referrer;

	private MobileAppTracker(Context context, String advertiserId) {
		this.advertiserId = advertiserId;
		this.packageName = context.getPackageName();
	}

	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		if (advertiserId == null || conversionKey == null) {
			throw new IllegalArgumentException("advertiser id and conversion key are required");
		}
		instance = new MobileAppTracker(context, advertiserId);
	}

	public static synchronized MobileAppTracker getInstance() {
		return instance;
	}

	public void setExistingUser(boolean existing) {
		existingUser = existing;
	}

	public void setGoogleAdvertisingId(String id, boolean limitAdTrackingEnabled) {
		googleAdvertisingId = id;
		limitAdTracking = limitAdTrackingEnabled;
	}

	public void setAndroidId(String id) {
		androidId = id;
	}

	public void setDeviceId(String id) {
		deviceId = id;
	}

	public void setMacAddress(String mac) {
		macAddress = mac;
	}

	public void setReferralSources(Activity activity) {
		referrer = activity.getCallingPackage();
	}

	public void measureSession() {
		Log.d(TAG, "session " + describe());
	}

	public void measureAction(String event, double revenue, String currency) {
		Log.d(TAG, "action:" + event + " revenue:" + revenue + " " + currency + " " + describe());
	}

	private synchronized String describe() {
		return "advertiser:" + advertiserId + " package:" + packageName + " existing:" + existingUser
				+ " gaid:" + googleAdvertisingId + " lat:" + limitAdTracking + " androidId:" + androidId
				+ " deviceId:" + deviceId + " mac:" + macAddress + " referrer:" + referrer;
	}
}
