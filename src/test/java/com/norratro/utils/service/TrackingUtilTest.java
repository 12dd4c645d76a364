/*
 * Checks tracking by reading what each tracker logs under its own tag, collected with logs, not by
 * watching network traffic. The first test lets StartChain start the app so that TrackingUtil is
 * set up. It then sends a page view, an event and a purchase, and looks for each one in every
 * tracker's log. The other tests build a TrackerGA by hand to check how the key and the attributes
 * are used, and the last one empties the manifest metadata.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.norratro.StartChain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

/**
 * A page view, an event and a purchase reach Google Analytics, Mars (privavio) and MobileAppTracker
 * once the app's start has set up tracking.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingUtilTest {

	@Test
	public void pageViewEventAndPurchaseReachTheThreeTrackers() throws Exception {
		// the app's own start (the login page), with the Mars access code of the manifest
		StartChain.device();
		StartChain.launch();
		// The login page's own page view is logged during start, which shows that tracking is set
		// up before the test's own calls.
		assertTrue(logs("GgeeSdk").contains("\ntrackPageView(login)\n"));

		TrackingUtil.trackPageView("top");
		TrackingUtil.trackEvent("launch");
		TrackingUtil.trackPurchaseItem("Item 2", "ITEM2", 300, 1, "pay-1");
		// dispatch sends the queued hits now, so they are in the log before it is read.
		TrackingUtil.dispatch();

		String ga = logs("GAV3");
		// Each pattern needs a single brace-delimited hit holding its field: cd with the page path
		// under /v2/1666, ea with the event action, and ic with pay-1, the last argument of
		// trackPurchaseItem.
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
		// a first install: no earlier version has left its preferences
		assertTrue(logs("MobileAppTracker"), logs("MobileAppTracker").contains("existing:false"));
	}

	@Test
	public void googleAnalyticsUsesTheKeyGivenAfterTheContext() {
		TrackerGA ga = new TrackerGA();
		ga.setContext(RuntimeEnvironment.getApplication());
		ga.setRootTag("1666");
		// A key set after the context replaces the configured tracking id, so the next hit carries
		// tid=UA-17.
		ga.setKey("UA-17", null);
		ga.trackEvent("keyed");
		assertTrue(logs("GAV3"), logs("GAV3").contains("&tid=UA-17"));
		ga.setKey("YOUR_GA_TRACKING_ID", null); // the app's id again, for the other tests
	}

	@Test
	public void googleAnalyticsAttributesRideOnTheNextHitOnly() {
		TrackerGA ga = new TrackerGA();
		ga.setContext(RuntimeEnvironment.getApplication());
		ga.setRootTag("1666");
		// The attribute appears on the next hit as cd11=lv:5.
		ga.setAttributeString(false, 0, "lv", "5");
		ga.trackEvent("first");
		ga.trackEvent("second");
		for (String hit : logs("GAV3").split("\n")) {
			// Each log line must carry cd11=lv:5 exactly when it is the first event's hit, so the
			// second hit and every other line go without it.
			assertEquals(hit, hit.contains("&ea=first"), hit.contains("&cd11=lv:5"));
		}
	}

	@Test
	public void marsSettingsAreAbsentWithoutManifestMetaData() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = null;
		// With no metadata, the proxy gives null for a string and the supplied default, false, for
		// a boolean.
		assertNull(MetaDataProxy.getString(app, MetaData.AccessCode));
		assertFalse(MetaDataProxy.getBoolean(app, MetaData.alertTitle, false));
	}

	/**
	 * Joins the messages logged under tag, one per line; the first test matches a whole line by
	 * putting newlines around it.
	 */
	private static String logs(String tag) {
		StringBuilder sb = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			sb.append(item.msg).append('\n');
		}
		return sb.toString();
	}
}
