/*
 * Hands each tap to whichever notification handler C2dmManager holds at that moment.
 */
package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * Receives the tap on a push notification built by VersionTwoHandler and passes it to the
 * C2dmManager notification handler.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		RuntimeLog.d("********** NotificationBroadcastReceiver onReceive");
		// An exception from the handler, including a null handler, is logged and swallowed, so it
		// does not leave onReceive and crash the process.
		try {
			C2dmManager.getInstance().getNotification().showNotification(context, intent);
		} catch (Exception e) {
			RuntimeLog.e("NotificationBroadcastReceiver error e:" + e.toString());
		}
	}
}
