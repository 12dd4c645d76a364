/*
 * Tests the SDK's own purchase screens as a game opens them: item info, item list, coin select,
 * the web payment page and the terms dialog. Each test starts a screen through GgeeSdk and drives
 * it with the StoreTestBase helpers. Results are handed up screen by screen with returnResult and
 * finally to the game with gameReceives. The checks then cover the listener's code, item code and
 * payment id along with the player's balance on the server. The web page's JavaScript bridge is
 * called through page, off the main thread.
 */
package com.norratro.purchase;

import static com.norratro.StartChain.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.Purchase;
import com.norratro.StartChain.PostingWebView;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The purchase screens as a game opens them through GgeeSdk, each ending in the game's result
 * listener; the game hands each screen result to GgeeSdk.onPurchaseActivityResult.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest extends StoreTestBase {

	/**
	 * Waits until the adapter holds exactly count rows, which also waits out the screen's loading.
	 */
	private static ListView listOf(Activity screen, int count) throws InterruptedException {
		ListView list = (ListView) screen.findViewById(R.id.ggee_list_view);
		until(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		return list;
	}

	/** The payment page calls the app from the WebView's own thread, as a page script does. */
	private static void page(WebPurchaseActivity web, String call) throws Exception {
		// The page's bridge is the object the screen registered on its WebView under the name
		// "vividruntime".
		WebPurchaseActivity.JsObj js = (WebPurchaseActivity.JsObj) shadowOf(
				(WebView) web.findViewById(R.id.ggee_web_view)).getJavascriptInterface("vividruntime");
		// offMain runs the bridge call on a thread of its own and keeps idling the main looper, so
		// any UI work the call posts still runs.
		offMain(() -> {
			// "close" calls the bridge's close; any other string goes to result as the page's
			// result code.
			if (call.equals("close")) {
				js.close();
			} else {
				js.result(call);
			}
			return null;
		});
	}

	@Test
	public void buysOneItemWithEnoughCoinsAndSavesItsPaymentId() throws Exception {
		server.addCoins(userNo, 150);
		Purchase p = purchase("ITEM1");
		GgeeSdk.getInstance().startPurchaseActivityForResult(p, REQUEST);
		ItemInfoActivity info = opened(game, ItemInfoActivity.class).get();
		until(() -> info.findViewById(R.id.ggee_button_buy).isEnabled());
		// The balance line shows the 150 coins added above.
		assertEquals("Balance: 150 coins", ((TextView) info.findViewById(R.id.ggee_balance)).getText().toString());
		info.findViewById(R.id.ggee_button_buy).performClick();
		// With enough coins the item screen buys and finishes on its own, with no further screen.
		gameReceives(info);

		assertEquals(Integer.valueOf(0), result.code);
		assertEquals("ITEM1", result.itemCode);
		// Worked number: 150 coins minus ITEM1's price of 100 leaves 50.
		assertEquals(50, server.getCoins(userNo));
		assertTrue(offMain(() -> p.queryIsPurchasedPaymentId(result.paymentId)));
		assertEquals(result.paymentId, Purchase.getSavedPaymentId());
		// Once cleared, the saved payment id reads as an empty string, not null.
		Purchase.clearSavedPaymentId();
		assertEquals("", Purchase.getSavedPaymentId());
	}

	@Test
	public void itemListShowsTheGivenItemsAndItsBackKeyCancels() throws Exception {
		Purchase p = purchase(null);
		// The list shows the codes in the given order, so position 1 below is ITEM3.
		p.setItemList("ITEM2,ITEM3");
		GgeeSdk.getInstance().startPurchaseActivityForResult(p, REQUEST);
		ItemListActivity list = opened(game, ItemListActivity.class).get();
		listOf(list, 2).performItemClick(null, 1, 1);
		ItemInfoActivity info = opened(list, ItemInfoActivity.class).get();
		assertEquals("ITEM3", info.getIntent().getStringExtra("itemCode"));
		info.findViewById(R.id.ggee_button_return).performClick();
		returnResult(info, list);
		// The list stays open when the item screen returns, so the player can pick again.
		assertFalse(list.isFinishing());
		// Back on the list ends the flow as a cancel with an empty payment id.
		list.onBackPressed();
		gameReceives(list);

		assertEquals(Integer.valueOf(PurchaseMain.RESULT_ERROR_CANCEL), result.code);
		assertEquals("", result.paymentId);
	}

	@Test
	public void tooFewCoinsChargesOnTheWebPageThenBuys() throws Exception {
		server.addCoins(userNo, 50);
		GgeeSdk.getInstance().startPurchaseActivityForResult(purchase("ITEM2"), REQUEST);
		ItemInfoActivity info = opened(game, ItemInfoActivity.class).get();
		until(() -> info.findViewById(R.id.ggee_button_buy).isEnabled());
		info.findViewById(R.id.ggee_button_buy).performClick();
		ChargeCoinActivity charge = opened(info, ChargeCoinActivity.class).get();
		// Position 0 of the three payment methods is carrier billing; with 50 coins only one coin
		// product is then listed.
		listOf(charge, 3).performItemClick(null, 0, 0); // carrier billing ("4")
		listOf(charge, 1).performItemClick(null, 0, 0); // the 500 coins that cover the price
		WebPurchaseActivity web = opened(charge, WebPurchaseActivity.class).get();
		assertEquals("4", web.getIntent().getStringExtra("settlementType"));
		// The server balance becomes 550 before the page reports its result.
		server.addCoins(userNo, 500); // the page settles the payment
		page(web, "1");
		returnResult(web, charge);
		returnResult(charge, info);
		gameReceives(info);

		assertEquals(Integer.valueOf(0), result.code);
		assertEquals("ITEM2", result.itemCode);
		// Worked number: 550 coins minus ITEM2's price of 300 leaves 250.
		assertEquals(250, server.getCoins(userNo));
		assertEquals("250", shadowOf(info).getResultIntent().getStringExtra("coinBalance"));
		assertEquals(result.paymentId, Purchase.getSavedPaymentId());
	}

	@Test
	public void coinSelectEndsWhenThePageIsCancelled() throws Exception {
		// The coin select opens straight from the game, with no item screen in front of it.
		GgeeSdk.getInstance().startCoinSelectPurchaseActivityForResult(purchase("ITEM1"), REQUEST);
		ChargeCoinActivity charge = opened(game, ChargeCoinActivity.class).get();
		listOf(charge, 3).performItemClick(null, 0, 0);
		listOf(charge, 2).performItemClick(null, 0, 0);
		WebPurchaseActivity web = opened(charge, WebPurchaseActivity.class).get();
		// Page result "2" ends the web screen as a cancel, and the coin select passes that cancel
		// on.
		page(web, "2");
		returnResult(web, charge);
		gameReceives(charge);

		assertEquals(Integer.valueOf(PurchaseMain.RESULT_ERROR_CANCEL), result.code);
		assertEquals(0, server.getCoins(userNo));
	}

	@Test
	public void coinChargeOnlyEndsWithoutAPaymentId() throws Exception {
		// The currency name is used in the notification text checked at the end.
		Purchase.setCurrencyName("gems");
		Purchase p = purchase(null);
		p.setPurchaseOption("4");
		p.setCoinId(2);
		GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(p, REQUEST);
		WebPurchaseActivity web = opened(game, WebPurchaseActivity.class).get();
		// The WebView's shadow keeps the URL and body the screen posted, so the request can be
		// checked.
		PostingWebView posted = Shadow.extract(web.findViewById(R.id.ggee_web_view));
		assertTrue(posted.postedUrl, posted.postedUrl.endsWith("/game/1.0.0/view/coin/purchaseTop.html"));
		// The body carries the token, serviceId 2 from the SDK's creation, coinProductId from
		// setCoinId and payment from the purchase option.
		assertTrue(posted.postedBody, posted.postedBody.startsWith("accessToken=" + token + "&lang=")
				&& posted.postedBody.contains("&serviceId=2&coinProductId=2&payment=4&ctn="));
		server.addCoins(userNo, 500);
		page(web, "1");
		page(web, "close"); // the page's close after a purchase leaves the result alone
		gameReceives(web);

		assertEquals(Integer.valueOf(0), result.code);
		// A coin-only charge has neither item nor payment id, so both come back empty.
		assertEquals("", result.paymentId);
		assertEquals("", result.itemCode);
		NotificationManager nm = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Your gems were charged.", shadowOf(nm).getAllNotifications().get(0).extras
				.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void webPageFailureShowsTheErrorDialogAndBadExtrasEndTheScreen() throws Exception {
		Purchase p = purchase(null);
		p.setPurchaseOption("4");
		p.setCoinId(2);
		GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(p, REQUEST);
		WebPurchaseActivity web = opened(game, WebPurchaseActivity.class).get();
		// Page result "9" leads to dialog 1206 instead of a success or a cancel.
		page(web, "9");
		pressOk(web, 1206);
		gameReceives(web);
		assertEquals(Integer.valueOf(-1), result.code);

		// Cleared so gameReceives waits for the second run's result instead of seeing the first.
		result.code = null;
		// This purchase has no option or coin id, so the web screen ends at once with -1.
		GgeeSdk.getInstance().startCoinChargePurchaseActivityForResult(purchase(null), REQUEST);
		gameReceives(opened(game, WebPurchaseActivity.class).get());
		assertEquals(Integer.valueOf(-1), result.code);
	}

	@Test
	public void termsShowInADialogWithoutAResult() throws Exception {
		// Set before the call because the terms dialog is shown on the SDK's current activity.
		GgeeSdk.getInstance().setCurrentActivity(game);
		GgeeSdk.getInstance().startShowTermsPurchaseActivityForResult(REQUEST);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(game.getString(R.string.ggee_terms),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// The terms open no screen and never call the listener.
		assertNull(shadowOf(game).getNextStartedActivityForResult());
		assertNull(result.code);
	}
}
