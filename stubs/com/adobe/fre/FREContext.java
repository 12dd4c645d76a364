// Stand-in for the Adobe AIR runtime's extension context (com.adobe.fre). The runtime's activity is
// the one its launcher activity (air.jp.boi.BoiLeague.AppEntry) attached last; status events are
// kept in order, as the runtime would queue them for ActionScript.
package com.adobe.fre;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public abstract class FREContext {
	private static Activity runtimeActivity;

	/** Each dispatched status event as {code, level}. */
	public final List<String[]> statusEvents = Collections.synchronizedList(new ArrayList<String[]>());

	/** Called by the runtime's launcher activity when it starts. */
	public static void attachActivity(Activity activity) {
		runtimeActivity = activity;
	}

	public Activity getActivity() {
		return runtimeActivity;
	}

	/**
	 * Only records the event in statusEvents in this stub, unlike the AIR runtime, which delivers
	 * it to ActionScript.
	 */
	public void dispatchStatusEventAsync(String code, String level) {
		statusEvents.add(new String[] { code, level });
	}

	public abstract Map<String, FREFunction> getFunctions();

	public abstract void dispose();
}
