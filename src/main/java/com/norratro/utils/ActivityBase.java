/*
 * Base activity that reports a page view on every resume for subclasses that return a non-null
 * tag.
 */
package com.norratro.utils;

import android.app.Activity;

import com.norratro.utils.service.TrackingUtil;

/**
 * SDK画面の基底Activity
 * A screen that names a tag is tracked as a page view each time it comes to the front.
 */
public class ActivityBase extends Activity {

	/**
	 * @return the page tracked on resume, or null for none
	 */
	public String getSnsTag() {
		// Null by default, so subclasses that do not override this are never tracked.
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		String tag = getSnsTag();
		if (tag != null) {
			TrackingUtil.trackPageView(tag);
		}
	}
}
