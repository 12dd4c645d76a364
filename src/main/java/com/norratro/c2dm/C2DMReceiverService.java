package com.norratro.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.SessionCookieUtil;

import java.io.IOException;

/**
 * Runs each push intent on IntentService's worker thread and passes it to the C2dmManager
 * listener. Intents must arrive through runIntentInService, which takes the wake lock this service
 * releases.
 */
public class C2DMReceiverService extends IntentService {

	/**
	 * Creates the service.
	 */
	public C2DMReceiverService() {
		super("");
		RuntimeLog.d("********** C2DMReceiverService create");
	}

	/**
	 * Handles each started intent, then releases the wake lock.
	 *
	 * @param intent Intent passed to startService().
	 */
	@Override
	public final void onHandleIntent(final Intent intent) {
		// The finally block pairs this release with the acquire in runIntentInService, so the lock
		// is released even when dispatch throws.
		try{
			Context context = getApplicationContext();
			SessionCookieUtil.ensureCookieSyncManager(getApplicationContext());

			dispatch(context, intent);
	    } finally {
			// Release the power lock, so phone can get back to sleep.
	    	wakeLock.release();
		}
	}

	public boolean dispatch(final Context context, final Intent intent) {

		boolean ret = false;
		if (intent.getAction().equals(
				"com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
			ret = true;
		} else if (intent.getAction().equals(
				"com.google.android.c2dm.intent.RECEIVE")) {
			handleReceive(context, intent);
			ret = true;
		} else if (intent.getAction().equals(
				"com.google.android.c2dm.intent.RETRY")) {
			// retry時はレジストレーションからやり直る
			final String senderId = C2DMSettings.getSenderId(context);
			// A retry restarts registration with the current sender id.
			C2DMSettings.register(context, senderId);
			ret = true;
		} else {
			// Other actions go to the listener. dispatch then returns false, and listener
			// exceptions are dropped.
			try {
				C2dmManager.getInstance().getListener().handleIntent(context, intent);
			}catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Handles a registration result: stores or clears the registration id.
	 *
	 * @param intent The intent that started this service. It carries the registrationId,
	 *               an error or the unregistered flag as extras.
	 */
	public void handleRegistration(final Context context, final Intent intent) {
		String registrationId = intent.getStringExtra("registration_id");
		String error = intent.getStringExtra("error");
		String removed = intent.getStringExtra("unregistered");
		RuntimeLog.d( "dmControl: registrationId = " + (registrationId != null ? "(set)" : "null") + ", error = " + error + ", removed = " + removed);
		// An unregistered flag wins over an error, and an error wins over a new id.
		if (removed != null) {
			C2DMSettings.clearRegistrationId(context);
			// Remember we are unregistered
			onUnregistered(context);
		} else if (error != null) {

			// we are not registered
			C2DMSettings.clearRegistrationId(context);
			// Registration failed
			RuntimeLog.e("Registration error " + error);
			onRegistrationError(context, error);
			if ("SERVICE_NOT_AVAILABLE".equals(error)) {
				// nothing is done here
			}
		} else {
			try {
				// An empty id saves nothing. A null id throws here and is only logged by the catch
				// below.
				if (registrationId.length() != 0) {
					// Save it for later use
					C2DMSettings.saveRegistrationId(context, registrationId);
					// Check if write worked fine.
					String regIdWritten = C2DMSettings.getRegistrationId(context);
					// The id is passed on only after it reads back non-empty from storage.
					if (regIdWritten != null && regIdWritten.length() > 0) {
						// Pass the registration id on
						sendRegistrationId(context, registrationId);
					} else {
						throw new Exception("registrationId write failed");
					}
				}

			} catch (IOException ex) {
				RuntimeLog.e("Registration error " + ex.getMessage());

			} catch (Exception e) {
				RuntimeLog.e("Registration error " + e.getMessage());
			}
		}
	}

	/**
	 * Wake lock held while an intent is handled by this service.
	 */
	protected static PowerManager.WakeLock wakeLock;

	/**
	 * Acquires the wake lock and starts this service with the given intent.
	 */
	public static void runIntentInService(final Context context, final Intent intent) {

		RuntimeLog.d("runIntentInService start");

		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// One lock is shared by all calls and created on first use, so acquires and releases must
		// stay paired.
		if (wakeLock == null) {
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "C2DM_LIB");
		}

		// The lock is taken before startService so the device stays awake until onHandleIntent
		// releases it. There is one acquire per started intent and one release per handled intent.
		wakeLock.acquire();
		intent.setClassName(context, C2DMReceiverService.class.getName());
		// Records whether the screen was on when the message arrived. VersionTwoHandler reads this
		// as screen_status.
		intent.putExtra("screen_status", pm.isScreenOn());
		context.startService(intent);
	}

	@Override
	public void onStart(final Intent intent, final int startId) {
		try{
			C2dmManager.getInstance().getListener().onStart(getApplicationContext(), intent, startId);
	    } catch (Exception e) {
		}

		// The listener sees the intent before super queues it for onHandleIntent. Its exceptions
		// are dropped so the intent is still queued.
		super.onStart(intent, startId);
	}

	public void sendRegistrationId(final Context context, final String registrationId) throws IOException{
		try{
			C2dmManager.getInstance().getListener().onRegistered(context, registrationId);
	    } catch (Exception e) {
			RuntimeLog.e("Registration error " + e.getMessage());
		}
	}

	public void onUnregistered(final Context context) {
		try{
			C2dmManager.getInstance().getListener().onUnregistered(context);
	    } catch (Exception e) {
		}
	}

	public void onRegistrationError(final Context context, final String error) {
		try{
			C2dmManager.getInstance().getListener().onRegistrationError(context, error);
	    } catch (Exception e) {
		}
	}

	public void handleReceive(final Context context, final Intent intent) {
		try{
			C2dmManager.getInstance().getListener().onMessage(context, intent);
	    } catch (Exception e) {
		}

	}

	@Override
	public void onDestroy() {
		try{
			C2dmManager.getInstance().getListener().onDestroy();
	    } catch (Exception e) {
		}
		super.onDestroy();
	}

}
