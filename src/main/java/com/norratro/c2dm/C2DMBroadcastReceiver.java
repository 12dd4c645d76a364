/*
 * Forwards every broadcast it receives to C2DMReceiverService without inspecting it.
 */
package com.norratro.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.RuntimeLog;

/**
 * Receives the push service's REGISTRATION and RECEIVE intents and hands them to
 * C2DMReceiverService.
 */
public class C2DMBroadcastReceiver extends BroadcastReceiver {

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		RuntimeLog.d("********** C2DMBroadcastReceiver onReceive: " + intent.getAction());
		// Final, so subclasses cannot skip this hand-off. A receiver runs on the main thread with
		// a short time limit, so the work moves to a service.
		C2DMReceiverService.runIntentInService(context, intent);
	}
}
