// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.GAServiceManager): holds
// the queued hits; dispatchLocalHits writes each one to the log (tag "GAV3") and empties the queue.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GAServiceManager {
	private static final GAServiceManager instance = new GAServiceManager();

	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private GAServiceManager() {
	}

	public static GAServiceManager getInstance() {
		return instance;
	}

	synchronized void queue(Map<String, String> hit) {
		hits.add(hit);
		Log.d("GAV3", "queued hit:" + hit);
	}

	public synchronized void dispatchLocalHits() {
		for (Map<String, String> hit : hits) {
			Log.d("GAV3", "dispatch hit:" + hit);
		}
		hits.clear();
	}
}
