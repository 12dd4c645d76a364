/*
 * Wraps every public tracking call in a Call and runs it through each. each takes the shared
 * reentrant lock and calls the three trackers in the fixed order of sTrackers. lock and unlock let
 * one caller hold that lock across several calls so that other threads cannot interleave hits, and
 * because the lock is reentrant the holder's own calls still go through. onCreate and onResume
 * bypass each and reach only the game-original tracker, under the same lock.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.util.concurrent.locks.ReentrantLock;

/**
 * トラッキング窓口
 * Each call goes to the Google Analytics, Mars (privavio) and game-original (MobileAppTracker)
 * trackers in turn. A failing tracker is logged and does not stop the others.
 */
public final class TrackingUtil {

	/**
	 * Turns an int value into the label a tracker sends.
	 */
	public interface IntFormat {
		String getString(int value);
	}

	/**
	 * The tracker whose hit is being built when attributes are applied.
	 */
	public static final class Attribute {
		private static ITracker sTracker = null;

		public static synchronized void setTracker(ITracker tracker) {
			sTracker = tracker;
		}
	}

	private static final TrackerGA sGa = new TrackerGA();
	private static final TrackerMars sMars = new TrackerMars();
	private static final TrackerGameOriginal sOriginal = new TrackerGameOriginal();
	/**
	 * Every call reaches the trackers in the order of this array.
	 */
	private static final ITracker[] sTrackers = { sGa, sMars, sOriginal };

	/** Held between lock and unlock so that context, tag and first hit are set as one step. */
	private static final ReentrantLock sLock = new ReentrantLock();

	private TrackingUtil() {
	}

	/**
	 * Each lock adds one hold. It must be paired with an unlock on the same thread, or every other
	 * thread's tracking calls block.
	 */
	public static void lock(String owner) {
		RuntimeLog.d("TrackingUtil lock:" + owner);
		sLock.lock();
	}

	public static void unlock(String owner) {
		RuntimeLog.d("TrackingUtil unlock:" + owner);
		// An unlock from a thread holding nothing is ignored instead of throwing
		// IllegalMonitorStateException, and each call releases only one hold.
		if (sLock.isHeldByCurrentThread()) {
			sLock.unlock();
		}
	}

	private interface Call {
		void run(ITracker tracker);
	}

	private static void each(Call call) {
		sLock.lock();
		try {
			for (ITracker tracker : sTrackers) {
				try {
					call.run(tracker);
				} catch (Throwable t) {
					RuntimeLog.e("tracker " + tracker.getClass().getSimpleName() + " error", t);
				}
			}
		} finally {
			sLock.unlock();
		}
	}

	public static void setContext(final Context context) {
		each(new Call() {
			public void run(ITracker t) {
				t.setContext(context);
			}
		});
	}

	public static void setRootTag(final String tag) {
		each(new Call() {
			public void run(ITracker t) {
				t.setRootTag(tag);
			}
		});
	}

	public static void dispatch() {
		each(new Call() {
			public void run(ITracker t) {
				t.dispatch();
			}
		});
	}

	public static void trackPageView(final String page) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackPageView(page);
			}
		});
	}

	/**
	 * A page shown inside the game's web view; tracked as a page view.
	 */
	public static void trackGameView(String page) {
		trackPageView(page);
	}

	public static void trackEvent(final String method) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackEvent(method);
			}
		});
	}

	/**
	 * Two-argument events go to the trackers' string-valued form.
	 */
	public static void trackEvent(final String method, final String value) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackEventWithString(method, value);
			}
		});
	}

	public static void trackPurchaseCoin(final String type, final int coins, final String iapid) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackPurchaseCoin(type, coins, iapid);
			}
		});
	}

	/**
	 * The coin id is logged only; the trackers take type, coins and payment id.
	 */
	public static void trackPurchaseCoin(String type, int coinId, int coins, String iapid) {
		RuntimeLog.d("trackPurchaseCoin coinId:" + coinId);
		trackPurchaseCoin(type, coins, iapid);
	}

	public static void trackPurchaseItem(final String name, final String code, final int price, final int count, final String iapid) {
		each(new Call() {
			public void run(ITracker t) {
				t.trackPurchaseItem(name, code, price, count, iapid);
			}
		});
	}

	public static void onCreate(Activity activity) {
		// The lock is taken so the activity callback cannot run in the middle of another thread's
		// fan-out.
		sLock.lock();
		try {
			sOriginal.onCreate(activity);
		} catch (Throwable t) {
			RuntimeLog.e("tracker onCreate error", t);
		} finally {
			sLock.unlock();
		}
	}

	/**
	 * Measures the session of the game-original tracker; before setContext has created its
	 * tracker this only logs.
	 */
	public static void onResume(Activity activity) {
		sLock.lock();
		try {
			sOriginal.onResume(activity);
		} catch (Throwable t) {
			RuntimeLog.e("tracker onResume error", t);
		} finally {
			sLock.unlock();
		}
	}
}
