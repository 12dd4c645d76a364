package com.norratro.utils.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.norratro.GgeeSdk;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * A page view, an event and a purchase reach Google Analytics, Mars (privavio) and MobileAppTracker
 * once the SDK has set up tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingUtilTest {

	@Test
	public void pageViewEventAndPurchaseReachTheThreeTrackers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MetaDataProxy.putString(app, MetaData.AccessCode, "mars-access");
		GgeeSdk.createInstance(app, R.xml.ggee_config, "app", 0, "cls", GgeeSdk.SERVICE_ID_GLOBAL);

		TrackingUtil.trackPageView("top");
		TrackingUtil.trackEvent("launch");
		TrackingUtil.trackPurchaseItem("Item 2", "ITEM2", 300, 1, "pay-1");
		TrackingUtil.dispatch();

		String ga = logs("GAV3");
		assertTrue(ga, ga.matches("(?s).*dispatch hit:\\{[^}]*&cd=/v2/1666/top[^}]*\\}.*")
				&& ga.matches("(?s).*dispatch hit:\\{[^}]*&ea=launch[^}]*\\}.*")
				&& ga.matches("(?s).*dispatch hit:\\{[^}]*&ic=pay-1[^}]*\\}.*")
				&& ga.contains("&tid=YOUR_GA_TRACKING_ID"));
		String mars = logs("PrivaVio");
		assertTrue(mars, mars.contains("track launch:1") && mars.contains("event:1666I0000000001G300 count:1"));
		// MobileAppTracker measures the purchase on its own thread
		for (int i = 0; i < 100 && !logs("MobileAppTracker").contains("action:purchase"); i++) {
			Thread.sleep(20);
		}
		assertTrue(logs("MobileAppTracker"), logs("MobileAppTracker").contains("action:purchase revenue:300.0 JPY"));
	}

	private static String logs(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}
}
