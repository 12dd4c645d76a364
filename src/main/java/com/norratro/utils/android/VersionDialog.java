/*
 * Shows an alert titled with the app's label, listing the app and SDK versions on two lines. The
 * OK button has no listener, so pressing it only closes the dialog.
 */
package com.norratro.utils.android;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * バージョン情報ダイアログ
 */
public class VersionDialog {
	private final Activity activity;

	public VersionDialog(Activity activity) {
		this.activity = activity;
	}

	public void show(String appVersion, String sdkVersion) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		DialogUtil.setInvalidSearchButton(builder);
		builder.setTitle(activity.getApplicationInfo().loadLabel(activity.getPackageManager()));
		builder.setMessage("App: " + appVersion + "\nSDK: " + sdkVersion);
		builder.setPositiveButton(android.R.string.ok, null);
		builder.show();
	}
}
