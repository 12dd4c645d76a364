// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GoogleAnalytics): one
// instance per process, one Tracker per tracking id, and a default tracker.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Only trackers are kept in this stub; the library's GoogleAnalytics also has settings such as
 * setDryRun and setAppOptOut, which are absent here.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics instance;

	private final Map<String, Tracker> trackers = new HashMap<String, Tracker>();
	private Tracker defaultTracker;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public synchronized Tracker getTracker(String trackingId) {
		Tracker t = trackers.get(trackingId);
		if (t == null) {
			t = new Tracker(trackingId);
			trackers.put(trackingId, t);
		}
		return t;
	}

	public synchronized void setDefaultTracker(Tracker tracker) {
		defaultTracker = tracker;
	}

	public synchronized Tracker getDefaultTracker() {
		return defaultTracker;
	}
}
