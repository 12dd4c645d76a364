/*
 * Starts the app's launcher activity when a push notification is tapped and records a tracking
 * event for the tap. It copies the boot type and the user and game ids from the incoming intent
 * into the launch intent. Tracking is locked and configured first, and unlocked only after the
 * launch, whose exceptions are caught and logged, so the unlock always runs.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.LauncherResolver;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

/**
 * Opens the launcher activity for a clicked push notification.
 */
public abstract class C2DMNotificationBase implements C2DMNotification {

	@Override
	public final void showNotification(final Context context, final Intent intent)
	{
		RuntimeLog.d("********** C2DMNotificationAbstract onReceive");

		// The lock is keyed by the concrete subclass's simple name and must match the unlock at
		// the end of this method.
		TrackingUtil.lock(getClass().getSimpleName());
		// set context
		TrackingUtil.setContext(context.getApplicationContext());

		// Put app code
		TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
		try {

			Intent launchIntent = new Intent(Intent.ACTION_MAIN);
			launchIntent.setClassName(context, LauncherResolver.getLauncherClassName(context));
			// NEW_TASK is needed because the activity is started from a non-activity context, and
			// CLEAR_TOP brings an existing launcher instance to the front.
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// C2dmStatusChecker.isC2dmIntent tests for this extra.
			launchIntent.putExtra("c2dm", "c2dm");
			// A "b" value of "1" becomes playtype "direct", which buildTargetParams turns into
			// bootType=1.
			if (intent.hasExtra("b") && intent.getStringExtra("b").equals("1")) {

				launchIntent.putExtra("playtype", "direct");
			}
			if (intent.hasExtra("u")) {
				final String user = intent.getStringExtra("u");

				// An empty id is not copied, so the launcher never receives a blank extra.
				if ( user.length() > 0 ) {
					launchIntent.putExtra("user_notification", user);
				}
			}
			if (intent.hasExtra("g")) {
				final String game = intent.getStringExtra("g");

				if ( game.length() > 0 ) {
					launchIntent.putExtra("game_notification", game);
				}
			}

			context.startActivity(launchIntent);

			// 押下イベント(トラッキング)
			if (intent.hasExtra("g")) {
				// When both ids are present, only the game event is tracked.
				TrackingUtil.trackEvent("gcm_game_notify_click", intent.getStringExtra("g"));
			} else if (intent.hasExtra("u")) {
				TrackingUtil.trackEvent("gcm_users_notify_click");
			}

	   } catch (Exception e) {
			RuntimeLog.e("onReceive error e:" + e.toString());
	   }

		TrackingUtil.unlock(getClass().getSimpleName());
	}

}
