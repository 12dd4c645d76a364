/*
 * Checks the URL roots that the service layer derives from the server set (staging or production),
 * the region and the service type. Each test sets those inputs and then reads every root through
 * ServiceEndpoints, ServiceUrls and ServiceManager. Both objects are singletons shared across
 * tests, so each test sets its own server and region before reading. The first test starts the SDK
 * from the bundled config, which picks the staging set. The market settings follow from the
 * service type alone.
 */
package com.norratro.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.norratro.GgeeSdk;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Server set, region and market of the app (service 2) and the URL roots they give.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEndpointsTest {
	/**
	 * Singleton: state set by one test is still there in the next, so every test sets the server
	 * and region it relies on before reading.
	 */
	private final ServiceEndpoints ep = ServiceEndpoints.getInstance();
	private final ServiceManager sm = ServiceManager.getInstance();

	/**
	 * Collects twelve roots in a fixed order so a whole configuration can be compared with one
	 * array assertion. The argument 2 asks the endpoint getters for the https URL form; the second
	 * test compares it with 0 (bare host) and 1 (plain http).
	 */
	private String[] roots() {
		return new String[] { ServiceUrls.getApiRoot(), ServiceUrls.getStoreRoot(), ServiceUrls.getJacketRoot(),
				ServiceUrls.getLegacyJacketRoot(), ep.getSocial(2), ep.getOldMarket(2), ep.getOriginalMarket(2),
				ep.getSocialGameApi(2), ServiceUrls.getPaymentPrefix(), sm.getServerAddress(),
				sm.getLoginUrl(), sm.getOldCookieUrls()[0] };
	}

	@Test
	public void service2AnswersEveryRootOnStagingAndProduction() {
		Context app = RuntimeEnvironment.getApplication();
		// ggee_config has a Development value: the staging set
		GgeeSdk.createInstance(app, R.xml.ggee_config, "app", 0, "cls", GgeeSdk.SERVICE_ID_GLOBAL);
		// Creating the SDK from the config also sets the app id, which is why the payment prefix
		// and the roots below end in or contain 1666.
		assertEquals("1666", sm.getAppId());
		// On staging one download host with port 30443 serves the API and store roots, and with
		// the app/gs/1.0.0/ path added it also serves the ticket server and the sign-in page.
		String acc = "https://stg-g-dl.portal-b.example:30443/";
		assertArrayEquals(new String[] { acc, acc, "https://stg-g.portal-b.example:10443/",
				"http://stg-g.portal-b.example:10080/", "https://stg-g.portal-b.example:10443/",
				"https://stg.portal-a.example:30443/", "https://g-ap.portal-b.example:30443/",
				"https://not_support:30443/", "http://not_support/1666", acc + "app/gs/1.0.0/",
				acc + "app/gs/1.0.0/view/ticket/signIn.html", "https://stg.portal-a.example:30443/app/gs/1.0.0/" },
				roots());

		// the production set, as the constructor sets it for server 0
		ep.setServerAndRegion(0, 2);
		sm.setServiceType(GgeeSdk.SERVICE_ID_GLOBAL);
		// Production drops every explicit port, and the store, jacket and API roots each get a
		// host of their own instead of sharing the download host.
		acc = "https://g-ap.portal-b.example/";
		assertArrayEquals(new String[] { acc, "https://g-store.portal-b.example/", "https://g-jacket.portal-b.example/",
				"http://g-jacket.portal-b.example/", "https://g-api.portal-b.example/", "https://ap.portal-a.example/",
				acc, "https://not_support/", "http://not_support/1666", acc + "app/gs/1.0.0/",
				acc + "app/gs/1.0.0/view/ticket/signIn.html", "https://ap.portal-a.example/app/gs/1.0.0/" }, roots());
	}

	@Test
	public void buildsUrlsWithPortsOnlyWhereNotStandard() {
		// Selector 0 gives the bare host without a scheme or slash, 1 an http URL and 2 an https
		// URL, each with a trailing slash.
		ep.setServerAndRegion(0, 0);
		assertEquals("jacket.portal-b.example", ep.getJacket(0));
		assertEquals("http://jacket.portal-b.example/", ep.getJacket(1));
		assertEquals("https://store.portal-a.example/", ep.getStore(2));

		// On staging server 1 in region 2 the http URLs carry their ports (10080 for jacket, 30080
		// for store), but the bare host never does.
		ep.setServerAndRegion(1, 2);
		assertEquals("stg-g.portal-b.example", ep.getJacket(0));
		assertEquals("http://stg-g.portal-b.example:10080/", ep.getJacket(1));
		assertEquals("http://stg-g-dl.portal-b.example:30080/", ep.getStore(1));
		// the social-game host never carries a port
		assertEquals("https://not_support/", ep.getSocialGame(2));

		// An unknown region such as 9 yields empty strings instead of failing, for hosts and URLs
		// alike.
		ep.setServerAndRegion(1, 9);
		assertEquals("", ep.getMarket(2));
		assertEquals("", ep.getJacket(0));
	}

	@Test
	public void marketsAnswerTheirSettingsUnderOneScheme() {
		// For each of these service types, setting the type makes the region equal to the type
		// number itself.
		for (int type : new int[] { 1, 2, 5, 6, 10, 11, 12, 14 }) {
			sm.setServiceType(type);
			assertEquals(type, sm.getRegion());
		}
		ep.setServerAndRegion(1, 2);
		String acc = "https://stg-g-dl.portal-b.example:30443/";
		// Types 2 and 5 use the gs/1.0.0 ticket path, and types 1 and 11 use am/1.0.1. Type 14
		// shares type 1's store settings but has its own am/1.0.0 path.
		String[][] expected = {
				// type, market name, store search base, gamecenter component, ticket server base
				{ "2", "Google Play", "market://details?id=",
						"com.norratro.gamecenterglobal com.norratro.gamecenterglobal.GGeeGamecenter", acc + "app/gs/1.0.0/" },
				{ "1", "Google Play", "market://details?id=",
						"com.norratro.gamecenteram com.norratro.gamecenteram.GGeeGamecenter", acc + "app/am/1.0.1/" },
				{ "11", "Amazon Appstore", "http://www.amazon.com/gp/mas/dl/android?p=",
						"com.norratro.gamecenteramazon com.norratro.gamecenteramazon.GGeeGamecenter", acc + "app/am/1.0.1/" },
				{ "5", "gamehub", "http://portal.example/gamehub/index.html?id=",
						"com.norratro.gamecentergs com.norratro.gamecenteram.GGeeGamecenter", acc + "app/gs/1.0.0/" },
				{ "14", "Google Play", "market://details?id=",
						"com.norratro.gamecenterkr com.norratro.gamecenteram.GGeeGamecenter", acc + "app/am/1.0.0/" } };
		// The type is part of the compared row, so a failing assertion shows which type's row
		// differed.
		for (String[] e : expected) {
			sm.setServiceType(Integer.parseInt(e[0]));
			assertArrayEquals(e, new String[] { e[0], sm.getMarketName(), sm.getMarketSearchBase(), sm.getFindMoreGamePackage(),
					sm.getServerAddress() });
		}
		// Type 14 is still set from the loop's last row, so the login URL is built on its am/1.0.0
		// ticket server, followed by the register path and the app id.
		sm.setAppId("1666");
		assertEquals(acc + "app/am/1.0.0/api/kakao/register/1666", sm.getLoginUrl());
		// the Amazon ticket and the Amazon service name the same settings alike
		sm.setServiceType(3);
		String[] amazon = { sm.getMarketName(), sm.getMarketSearchBase(), sm.getFindMoreGamePackage() };
		sm.setServiceType(11);
		assertArrayEquals(amazon, new String[] { sm.getMarketName(), sm.getMarketSearchBase(), sm.getFindMoreGamePackage() });
	}
}
