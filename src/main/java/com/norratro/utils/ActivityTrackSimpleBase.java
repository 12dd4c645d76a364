/*
 * Activity base that flushes queued tracking hits on every pause, before the superclass pause
 * runs.
 */
package com.norratro.utils;

import com.norratro.utils.service.TrackingUtil;

/**
 * Base of screens that do their own tracking calls; queued hits are sent when the screen goes
 * to the background.
 */
public class ActivityTrackSimpleBase extends ActivityBase {

	@Override
	protected void onPause() {
		TrackingUtil.dispatch();
		super.onPause();
	}
}
