/*
 * Tests the coin charges that go through an app store instead of the web page: Google Play billing
 * through InAppBillingV3Activity and Amazon through AmazonPurchaseActivity. StoreTestBase supplies
 * the game, server, player and token. A test reaches the store screen directly with chargeCoins,
 * or through the item screen and the coin select with payLackingCoins. The store's answer is set
 * on InAppBillingService or PurchasingService before the charge starts. The result is then fed
 * back with receiveResult and carried up to the game with backToGame or gameReceives. The info and
 * charge fields are set only by payLackingCoins, so backToGame and assertions on info are
 * meaningful only after it has run.
 */
package com.norratro.purchase;

import static com.norratro.StartChain.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.android.vending.billing.InAppBillingService;
import com.norratro.GgeeSdk;
import com.norratro.Purchase;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.purchase.googlev3.RecoveryListener;
import com.norratro.vividruntime.gg_1666.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Coins bought through Google Play in-app billing and Amazon In-App Purchasing, whose stand-ins
 * answer unpaid unless a test sets a paid answer, as a game starts the charge through GgeeSdk.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest extends StoreTestBase {

	/** Installs the Play Store's billing service. */
	private static void installPlayBilling() {
		// The action and package the billing code binds with; Robolectric answers a bindService
		// with exactly this intent with the service's binder, so a test that skips this step has
		// no Play billing at all.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The service keeps its answers in static state, so they are reset before each install to
		// keep one test's answer from reaching the next.
		InAppBillingService.reset();
		shadowOf((Application) RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()),
				Robolectric.setupService(InAppBillingService.class).onBind(bind));
	}

	/**
	 * A coin-only charge: no item code, purchase option "8", and the given coin id, opened
	 * straight from the game and checked to be the expected screen.
	 */
	private <T extends Activity> T chargeCoins(Class<T> screen, int coinId) throws InterruptedException {
		Purchase p = purchase(null);
		p.setPurchaseOption("8");
		p.setCoinId(coinId);
		GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(p, REQUEST);
		return opened(game, screen).get();
	}

	/**
	 * Written by payLackingCoins so backToGame can walk the result back through the same two
	 * screens.
	 */
	private Activity info;
	private ChargeCoinActivity charge;

	/** Buys the item with too few coins: the coin select's in-app billing ("8"), its first coin, in the store's screen. */
	private <T extends Activity> T payLackingCoins(Purchase p, Class<T> store) throws InterruptedException {
		GgeeSdk.getInstance().startPurchaseActivityForResult(p, REQUEST);
		info = opened(game, ItemInfoActivity.class).get();
		// The buy button becomes enabled only after the screen has loaded; a click before that
		// would be lost.
		until(() -> info.findViewById(R.id.ggee_button_buy).isEnabled());
		info.findViewById(R.id.ggee_button_buy).performClick();
		charge = opened(info, ChargeCoinActivity.class).get();
		ListView list = (ListView) charge.findViewById(R.id.ggee_list_view);
		// Three payment methods first; after picking one, the list is refilled with that method's
		// coin products, two for in-app billing.
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		list.performItemClick(null, 1, 1); // in-app billing ("8")
		until(() -> list.getAdapter().getCount() == 2);
		// Position 0 is the first coin product of the refilled list.
		list.performItemClick(null, 0, 0);
		return opened(charge, store).get();
	}

	/** The store's result goes back through the coin select and the item's screen to the game. */
	private void backToGame(Activity store) throws InterruptedException {
		// Each screen finishes only after it gets the result of the screen above it, so the
		// results must be passed in this order.
		returnResult(store, charge);
		returnResult(charge, info);
		gameReceives(info);
	}

	/** The Play Store's purchase screen, once the activity has started it. */
	private static Intent playScreen(InAppBillingV3Activity google) throws InterruptedException {
		// Polled because the billing screen starts the Play purchase from another thread once the
		// service is connected.
		until(() -> shadowOf(google).peekNextStartedActivityForResult() != null);
		return shadowOf(google).getNextStartedActivityForResult().intent;
	}

	@Test
	public void googlePlayPurchaseLeftUnpaidIsCancelled() throws Exception {
		installPlayBilling();
		InAppBillingV3Activity google = chargeCoins(InAppBillingV3Activity.class, 3);
		Intent play = playScreen(google);
		// Coin id 3 is sent to the Play screen as the sku "coin_100".
		assertEquals("coin_100", play.getStringExtra("sku"));
		// takePurchaseResult hands over the answer the service prepared; with RESULT_CANCELED it
		// must end as a cancel.
		shadowOf(google).receiveResult(play, Activity.RESULT_CANCELED, InAppBillingService.takePurchaseResult());
		gameReceives(google);

		assertEquals(Integer.valueOf(PurchaseMain.RESULT_ERROR_CANCEL), result.code);
		// A cancelled charge credits nothing.
		assertEquals(0, server.getCoins(userNo));
	}

	@Test
	public void googlePlayPaysTheCoinsAnItemLacksWithItsPaymentId() throws Exception {
		installPlayBilling();
		// Worked number: 50 coins, plus the 100 that coin_100 charges, minus ITEM1's price of 100,
		// leaves the 50 asserted below.
		server.addCoins(userNo, 50);
		InAppBillingService.setPurchaseResult("{\"orderId\":\"GPA.1\",\"purchaseToken\":\"play-1\",\"purchaseTime\":1,\"purchaseState\":0}"); // the player pays
		Purchase p = purchase("ITEM1");
		InAppBillingV3Activity google = payLackingCoins(p, InAppBillingV3Activity.class);
		Intent play = playScreen(google);
		shadowOf(google).receiveResult(play, Activity.RESULT_OK, InAppBillingService.takePurchaseResult());
		backToGame(google);

		assertEquals(Integer.valueOf(0), result.code);
		assertEquals("ITEM1", result.itemCode);
		// The payment id is passed as the assertion message so a failure shows which id the server
		// did not know.
		assertTrue(result.paymentId, offMain(() -> p.queryIsPurchasedPaymentId(result.paymentId)));
		assertEquals(result.paymentId, Purchase.getSavedPaymentId());
		assertEquals(50, server.getCoins(userNo));
		// The item screen also returns the remaining balance as a string extra.
		assertEquals("50", shadowOf(info).getResultIntent().getStringExtra("coinBalance"));
	}

	@Test
	public void googlePlayAnswerWhoseSignatureDoesNotMatchIsRefused() throws Exception {
		installPlayBilling();
		InAppBillingService.setPurchaseResult("{\"orderId\":\"GPA.2\",\"purchaseToken\":\"play-2\",\"purchaseTime\":1,\"purchaseState\":0}");
		InAppBillingV3Activity google = chargeCoins(InAppBillingV3Activity.class, 3);
		Intent play = playScreen(google);
		Intent answer = InAppBillingService.takePurchaseResult();
		// The order id in the purchase data is changed after the answer was made, so the data no
		// longer matches the signature delivered with it.
		answer.putExtra("INAPP_PURCHASE_DATA", answer.getStringExtra("INAPP_PURCHASE_DATA").replace("GPA.2", "GPA.3"));
		shadowOf(google).receiveResult(play, Activity.RESULT_OK, answer);
		// The activity refuses the answer with dialog 1206, and pressing its OK ends the screen
		// with result -1.
		pressOk(google, 1206);
		gameReceives(google);

		assertEquals(Integer.valueOf(-1), result.code);
		assertEquals(0, server.getCoins(userNo));
	}

	@Test
	public void googlePlayMissingShowsTheErrorDialog() throws Exception {
		// Play billing is not installed here, so the bind finds no service and the same dialog
		// follows.
		InAppBillingV3Activity google = chargeCoins(InAppBillingV3Activity.class, 3);
		pressOk(google, 1206);
		gameReceives(google);
		assertEquals(Integer.valueOf(-1), result.code);
	}

	@Test
	public void googleRecoveryWithNothingToRecoverReportsNothing() throws Exception {
		installPlayBilling();
		final String[] recovered = new String[1];
		Application app = RuntimeEnvironment.getApplication();
		// The listener stores whatever balance recovery reports, so a null afterwards means it was
		// never called with one.
		InAppBillingV3.startRecoveryAsync(app, "1666", new RecoveryListener() {
			@Override
			public void onRecovered(String balance) {
				recovered[0] = balance;
			}
		});
		// An unbound connection means recovery has connected, finished and released the service,
		// so the checks below run after it is done.
		until(() -> !shadowOf(app).getUnboundServiceConnections().isEmpty());
		assertNull(recovered[0]);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	/** The SDK of an Amazon build, with Amazon In-App Purchasing set up as GgeeActivity sets it up. */
	private void amazonBuild() {
		// Makes the SDK again with the Amazon service id, replacing the one StoreTestBase made
		// with service 2.
		GgeeSdk.createInstance(game, R.xml.ggee_config, game.getString(R.string.app_name), R.drawable.icon,
				"com.norratro.vividruntime.gg_1666.ExtensionAppEntry", GgeeSdk.SERVICE_ID_AMAZON);
		GgeeSdk.getInstance().setCurrentActivity(game);
		AmazonPurchaseActivity.initBilling(game.getApplicationContext());
	}

	@Test
	public void amazonPurchaseLeftUnpaidShowsTheErrorDialog() throws Exception {
		amazonBuild();
		AmazonPurchaseActivity amazon = chargeCoins(AmazonPurchaseActivity.class, 3);
		pressOk(amazon, 1206);
		gameReceives(amazon);

		assertEquals(Integer.valueOf(-1), result.code);
		assertEquals(0, server.getCoins(userNo));
	}

	@Test
	public void amazonPaymentTheStoreMissedIsChargedOnTheNextQuery() throws Exception {
		amazonBuild();
		PurchasingService.setPurchaseResult("receipt-1", "amazon-user"); // the player pays
		// The current network is saved so it can be restored for the second half of the test.
		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		AmazonPurchaseActivity amazon = chargeCoins(AmazonPurchaseActivity.class, 3);
		// With no network the screen shows dialog 1201, after the store has already taken the
		// payment.
		pressOk(amazon, 1201);
		gameReceives(amazon);
		assertEquals(Integer.valueOf(-1), result.code);
		// No fulfillment is recorded yet, so the store still holds the receipt as unfulfilled.
		assertNull(PurchasingService.getFulfillment("receipt-1"));

		shadowOf(cm).setActiveNetworkInfo(online);
		final Purchase p = new Purchase(token);
		// Back online, the balance query credits the missed receipt: 0 plus 100 for coin id 3
		// gives "100", and the receipt is then marked fulfilled.
		assertEquals("100", new JSONObject(offMain(p::queryUserCoinBalance)).getString("balance"));
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("receipt-1"));
		// A second query still reads 100, so the same receipt is credited only once.
		assertEquals("100", new JSONObject(offMain(p::queryUserCoinBalance)).getString("balance"));
	}

	@Test
	public void amazonPaysTheCoinsAnItemLacks() throws Exception {
		amazonBuild();
		server.addCoins(userNo, 50);
		PurchasingService.setPurchaseResult("receipt-2", "amazon-user"); // the player pays
		Purchase p = purchase("ITEM1");
		backToGame(payLackingCoins(p, AmazonPurchaseActivity.class));

		assertEquals(Integer.valueOf(0), result.code);
		assertEquals(50, server.getCoins(userNo));
		assertEquals("50", shadowOf(info).getResultIntent().getStringExtra("coinBalance"));
		assertEquals(FulfillmentResult.FULFILLED, PurchasingService.getFulfillment("receipt-2"));
		// For Amazon the payment id is read from the item screen's result intent rather than from
		// the listener.
		String paymentId = shadowOf(info).getResultIntent().getStringExtra("paymentId");
		assertTrue(offMain(() -> p.queryIsPurchasedPaymentId(paymentId)));
	}
}
