/*
 * Robolectric tests of GgeeGameWebView on a signed-in Japan SDK. show builds the view on a plain
 * activity that is set as the SDK's current activity, then idles the main looper. The tests read
 * what the view loaded from its WebView shadow and drive the page bridge object it registers. They
 * check the effects as loaded URLs, scheduled alarms, started intents and the listener calls
 * recorded in told.
 */
package com.norratro;

import static com.norratro.SocialTestSupport.signIn;
import static com.norratro.SocialTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.service.ServiceUrls;
import com.norratro.sns.SocialGameWebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** The social web game view of a game on the Japan service: its first page and its page bridge. */
@RunWith(RobolectricTestRunner.class)
public class GgeeGameWebViewTest {
	/**
	 * Base of the game page URLs; a game's page is this base followed by its app id, here 1666.
	 */
	private static final String GAMES = "http://sb.pf.portal-b.example/";

	private Activity game;
	/**
	 * Listener calls in arrival order, read by the tests to see what the view reported.
	 */
	private final List<String> told = new ArrayList<String>();
	private final GgeeGameWebViewOnListener listener = new GgeeGameWebViewOnListener() {
		@Override
		public void onGameFinish() {
			told.add("finish");
		}

		@Override
		public void onGameFinishDialog() {
			told.add("finishDialog");
		}

		@Override
		public void onPurchaseSuccess(String itemId) {
			told.add("purchased " + itemId);
		}
	};

	@Before
	public void setUp() {
		// The view and the bridge start activities from the SDK's current activity, so a plain
		// activity is set as current before any view is built.
		signIn(startSdk(GgeeSdk.SERVICE_ID_JAPAN), "alice@example.com");
		game = Robolectric.buildActivity(Activity.class).setup().get();
		GgeeSdk.getInstance().setCurrentActivity(game);
	}

	/** The view as a game shows it: made, set up with its launch intent, put on screen. */
	private GgeeGameWebView show(Intent launch) {
		GgeeGameWebView view = new GgeeGameWebView(game);
		view.setActivity(game);
		view.init(listener, launch);
		game.setContentView(view);
		// Loading is posted to the main looper, so it is idled before the loaded URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	private static Intent withArguments(String... arguments) {
		// The view reads its launch arguments from this string array extra.
		return new Intent(Intent.ACTION_MAIN).putExtra("arguments", arguments);
	}

	@Test
	public void firstPageIsTheGameOrTheEventItWasLaunchedFor() throws Exception {
		// With no arguments the first page is the game page itself.
		assertEquals(GAMES + "1666", shadowOf(show(new Intent())).getLastLoadedUrl());

		String event = "http://events.example/e?a=1";
		// An in-app launch with an eventurl keeps that page but URL-encodes the event address, so
		// its ?, = and : are escaped.
		GgeeGameWebView view = show(withArguments("playtype=inapp", GAMES + "1666?eventurl=" + event));
		assertEquals(GAMES + "1666?eventurl=" + URLEncoder.encode(event, "UTF-8"), shadowOf(view).getLastLoadedUrl());

		// loadGadgetUrl does not load the address directly but wraps it as an encoded eventurl
		// parameter of the payment prefix.
		view.loadGadgetUrl("http://events.example/next");
		assertEquals(ServiceUrls.getPaymentPrefix() + "?eventurl=" + URLEncoder.encode("http://events.example/next", "UTF-8"),
				shadowOf(view).getLastLoadedUrl());
		// the social screen asked to play a page of this game
		view.onActivityResult(65539, 131078, withArguments(GAMES + "1666?stage=3"));
		assertEquals(GAMES + "1666?stage=3", shadowOf(view).getLastLoadedUrl());
		// A new intent carrying arguments replaces the page in the same way.
		view.onNewIntent(withArguments(GAMES + "1666?stage=4"));
		assertEquals(GAMES + "1666?stage=4", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void pageBridgeReachesTheGameAlarmsAndLaunches() {
		GgeeGameWebView view = show(new Intent());
		// The bridge object is registered under the name vividruntime, which page script uses to
		// call it.
		SocialGameWebView.SocialGameJI js = (SocialGameWebView.SocialGameJI) shadowOf(view).getJavascriptInterface(
				"vividruntime");
		assertEquals("1666", js.getGameAppId());

		AlarmManager alarms = (AlarmManager) game.getSystemService(Context.ALARM_SERVICE);
		// Timestamps taken around the call bound the trigger time, because the delay is counted
		// from the clock at scheduling: 60 seconds must fall between before+60000 and now+60000
		// ms.
		long before = System.currentTimeMillis();
		js.AlarmNotification(7, 60, "Stamina is full", 1);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// the page gives seconds from now
		long triggerAt = shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs();
		assertTrue(triggerAt >= before + 60000 && triggerAt <= System.currentTimeMillis() + 60000);
		// A negative delay for the same id cancels the alarm instead of scheduling one.
		js.AlarmNotification(7, -1, "", 1);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		// jacket_viewRemove reaches the listener's onGameFinish only once the looper runs.
		js.jacket_viewRemove("game");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("finish", told.get(0));

		// The app is named as package/class, and the started intent is tagged with playtype
		// direct.
		js.jacket_appLaunch("com.example.other/com.example.other.Main", "http://fallback.example/");
		shadowOf(Looper.getMainLooper()).idle();
		Intent app = shadowOf(game).getNextStartedActivity();
		assertEquals("com.example.other.Main", app.getComponent().getClassName());
		assertEquals("direct", app.getStringExtra("playtype"));

		// Launching another game by app id starts an intent whose data ends in launch/2000/.
		js.jacket_gameLaunch("2000");
		shadowOf(Looper.getMainLooper()).idle();
		Intent runtime = shadowOf(game).getNextStartedActivity();
		assertTrue(runtime.getDataString(), runtime.getDataString().endsWith("://launch/2000/"));

		// a link to another app's game is not opened here: its store page is
		assertFalse(view.loadUrlWithCheck(GAMES + "2000?from=1666"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getDataString(), store.getDataString().endsWith("2000"));
	}

	@Test
	public void purchaseFromThePageEndsInTheGame() throws Exception {
		GgeeGameWebView view = show(new Intent());
		SocialGameWebView.SocialGameJI js = (SocialGameWebView.SocialGameJI) shadowOf(view).getJavascriptInterface(
				"vividruntime");
		// Payment id, app id and price; the price reaches the purchase activity as the string
		// "300".
		js.openPurchaseView("pay-1", "1666", 300);
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult purchase = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(SocialWebPurchaseActivity.class.getName(), purchase.intent.getComponent().getClassName());
		assertEquals("pay-1", purchase.intent.getStringExtra("paymentId"));
		assertEquals("300", purchase.intent.getStringExtra("price"));

		// the purchase screen closes with the page to return to; the game hands the result on
		Intent done = new Intent().putExtra("returnUrl", GAMES + "1666/bought?item=ITEM1");
		// The result is handed on asynchronously, so the loop keeps delivering it and idling the
		// looper until the listener is told or 20 seconds pass.
		long end = System.currentTimeMillis() + 20000;
		while (told.isEmpty() && System.currentTimeMillis() < end) {
			GgeeSdk.getInstance().onPurchaseActivityResult(purchase.requestCode, Activity.RESULT_OK, done);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		// onPurchaseSuccess receives the whole returnUrl, not only the item id.
		assertEquals("purchased " + GAMES + "1666/bought?item=ITEM1", told.get(0));
	}
}
