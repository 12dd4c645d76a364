/*
 * Base push listener with logging defaults; subclasses supply onMessage and postServer.
 * onRegistered and onUnregistered report the status through postServer. They reset the retry state
 * only when postServer returns true, so a rejected report leaves the retry as it was. Registration
 * errors and unknown intents are only logged.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.norratro.utils.android.RuntimeLog;

/**
 * Listener that C2DMReceiverService calls for each push intent. A new or removed registration is
 * reported to the server through postServer; a successful report ends the registration retry.
 */
public abstract class C2DMBaseService {

	/**
	 * Handler on the main thread, passed to the message handlers.
	 */
	protected Handler mainHandler = new Handler(Looper.getMainLooper());

	public void onStart(final Context context, final Intent intent, final int startId) {
		RuntimeLog.d("********** C2DMBaseService onStart");
	}

	public abstract void onMessage(Context context, Intent intent);

	public void onRegistered(final Context context, final String registrationId) {
		RuntimeLog.d("********** C2DMBaseService onRegistered");
		// postServer gets only the status "1", not registrationId.
		if (postServer(context, "1")) {
			C2DMSettings.resetRetry(context);
		}
	}

	public void onUnregistered(final Context context) {
		RuntimeLog.d("********** C2DMBaseService onUnregistered");
		if (postServer(context, "0")) {
			C2DMSettings.resetRetry(context);
		}
	}

	/**
	 * Logs only; the retry state is left as it was.
	 */
	public void onRegistrationError(final Context context, final String errorId) {
		RuntimeLog.e("C2DMBaseService registration error: " + errorId);
	}

	public void handleIntent(final Context context, final Intent intent) {
		RuntimeLog.d("C2DMBaseService unhandled intent: " + intent);
	}

	/**
	 * Empty default, for subclasses that hold resources.
	 */
	public void onDestroy() {
	}

	/**
	 * Posts the push status ("1" registered, "0" unregistered) to the server.
	 *
	 * @return true when the server accepted it.
	 */
	public abstract boolean postServer(Context context, String status);
}
