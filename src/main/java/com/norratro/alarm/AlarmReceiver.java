/*
 * Routes every broadcast it gets: the boot action sets the stored alarms again, and any other
 * action goes to the wake service.
 */
package com.norratro.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * Receives the alarms set by AlarmScheduler and hands them to AlarmReceiverService. After a
 * restart (BOOT_COMPLETED) it sets the stored alarms again.
 */
public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		RuntimeLog.d("********** AlarmReceiver onReceive: " + intent.getAction());
		// Checked first because Android drops set alarms on reboot, so this broadcast must restore
		// them and is not itself an alarm.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			AlarmScheduler.resetAlarm(context);
		} else {
			AlarmReceiverService.startWakeService(context, intent);
		}
	}
}
