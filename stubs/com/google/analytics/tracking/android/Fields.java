// Stand-in for Google Analytics v3 (com.google.analytics.tracking.android.Fields): the hit field
// names the trackers use.
package com.google.analytics.tracking.android;

public class Fields {
	public static String customDimension(int index) {
		if (index < 1) {
			throw new IllegalArgumentException("index < 1");
		}
		return "&cd" + index;
	}
}
