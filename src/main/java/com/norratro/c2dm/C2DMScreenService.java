/*
 * Keeps the latest push intent and one screen-on receiver per service instance. The receiver
 * handles that intent again with screen_on set, then stops the service, and onDestroy unregisters
 * the receiver.
 */
package com.norratro.c2dm;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.norratro.c2dm.message.VersionTwoHandler;
import com.norratro.utils.android.RuntimeLog;

/**
 * Started by VersionTwoHandler for a push (id 0) that arrived with the screen off. When the screen
 * comes on, the push is handled again with screen_on, which re-posts the notification with its
 * receive time, and the service stops.
 */
public class C2DMScreenService extends Service {

	private Intent pushIntent = null;
	private BroadcastReceiver screenReceiver = null;

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		RuntimeLog.d("********** C2DMScreenService start");
		// A later push replaces the one waiting.
		pushIntent = intent;
		// Registered once; later starts only replace pushIntent. ACTION_SCREEN_ON reaches only
		// receivers registered in code, not those in the manifest.
		if (screenReceiver == null) {
			screenReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					RuntimeLog.d("C2DMScreenService screen on");
					// A copy, so the added extra does not change the stored intent.
					Intent screenIntent = new Intent(pushIntent);
					screenIntent.putExtra("screen_on", true);
					new VersionTwoHandler(getApplicationContext(), null).putIntent(screenIntent);
					stopSelf();
				}
			};
			registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
		}
		// The service is not restarted if its process is killed, so a waiting push is then
		// dropped.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (screenReceiver != null) {
			unregisterReceiver(screenReceiver);
			screenReceiver = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
