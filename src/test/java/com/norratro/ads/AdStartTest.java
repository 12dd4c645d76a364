/*
 * Checks that launching InitActivity starts the ad sessions, using the Chartboost log lines
 * Robolectric captures and the preferences written by Facebook's AppEventsLogger.
 */
package com.norratro.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.norratro.vividruntime.gg_1666.InitActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The ad sessions as the app's launch step starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class AdStartTest {

	@Test
	public void initActivityStartsChartboostSessionAndActivatesFacebook() {
		// Storage is mounted before the activity is built, as device setups elsewhere do.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();

		List<ShadowLog.LogItem> cb = ShadowLog.getLogsForTag("Chartboost");
		int created = indexOf(cb, "onCreate app:");
		int started = indexOf(cb, "startSession app:");
		// indexOf returns -1 when a line is missing, so created >= 0 is required. started >
		// created then proves startSession was logged after onCreate.
		assertTrue("Chartboost created with the launch activity", created >= 0 && cb.get(created).msg.endsWith("activity:" + activity));
		assertTrue("session started after onCreate", started > created);

		SharedPreferences fb = activity.getSharedPreferences("com.facebook.AppEventsLogger", Context.MODE_PRIVATE);
		// Activation leaves exactly one entry in that preference file, with the value 1.
		assertEquals(1, fb.getAll().size());
		assertEquals(1, fb.getAll().values().iterator().next());
	}

	/**
	 * Index of the first log item whose message starts with the prefix, or -1.
	 */
	private static int indexOf(List<ShadowLog.LogItem> logs, String prefix) {
		for (int i = 0; i < logs.size(); i++) {
			if (logs.get(i).msg.startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}
}
