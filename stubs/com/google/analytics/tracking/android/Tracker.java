// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Tracker): keeps the set
// fields and queues each sent hit (its fields plus the hit's own, with the tracking id) with
// GAServiceManager until dispatch.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private final Map<String, String> fields = new HashMap<String, String>();

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * A null value removes the field.
	 */
	public void set(String name, String value) {
		if (value == null) {
			fields.remove(name);
		} else {
			fields.put(name, value);
		}
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(fields);
		hit.putAll(params);
		hit.put("&tid", trackingId);
		GAServiceManager.getInstance().queue(hit);
	}
}
