/*
 * Tests that Purchase's blocking store queries return the JSON, flags and exceptions the stub
 * server produces. Each query runs on a worker thread through offMain. A test may seed coins for
 * the signed-in user, using the server, userNo and token inherited from StoreTestBase, and then
 * sets the item code. Calls follow the order a purchase needs: fetch a payment id, complete the
 * purchase with it, then ask whether it was bought. Store failures are matched by exact exception
 * class and exact message.
 */
package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.purchase.StoreTestBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.Callable;

/**
 * The store queries a game makes through Purchase, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends StoreTestBase {

	@Test
	public void gameQueriesBuyAnItemWithCoins() throws Exception {
		server.addCoins(userNo, 250);
		final Purchase p = new Purchase(token);
		p.setItemCode("ITEM1");
		JSONObject list = new JSONObject(offMain(p::queryItemList));
		assertEquals(3, list.getJSONArray("items").length());
		assertEquals("Item 1", new JSONObject(offMain(p::queryItemInfo)).getJSONObject("item").getString("name"));
		assertEquals("250", new JSONObject(offMain(p::queryUserCoinBalance)).getString("balance"));
		// startItemPurchase returns an int, which is 1 here; the cast unboxes the generic result
		// of offMain.
		assertEquals(1, (int) offMain(p::startItemPurchase));
		assertEquals(3, new JSONObject(offMain(p::queryPurchaseOption)).getJSONArray("options").length());
		// Purchase method "8" lists two coins, while method "Z" is rejected in the error test
		// below.
		assertEquals(2, new JSONObject(offMain(() -> p.queryCoinList("8"))).getJSONArray("coins").length());

		// The payment id must be fetched before completion. The purchased check flips from false
		// to true only after completeItemPurchase succeeds with this same id.
		final String paymentId = offMain(p::queryPaymentId);
		assertFalse(offMain(() -> p.queryIsPurchasedPaymentId(paymentId)));
		assertTrue(offMain(() -> p.completeItemPurchase(paymentId)));
		assertEquals(150, server.getCoins(userNo));
		assertTrue(offMain(() -> p.queryIsPurchasedPaymentId(paymentId)));
		PurchasedInfo info = offMain(() -> p.queryPurchasedInfoByPaymentId(paymentId));
		assertEquals("ITEM1", info.getItemCode());
		// After completion, p's order data equals the purchased date the server records for this
		// payment id.
		assertEquals(info.getPurchasedDate(), p.getOrderData());
	}

	@Test
	public void isPurchasedByItemCodeAndHistory() throws Exception {
		final Purchase p = new Purchase(token);
		p.setItemCode("ITEM2");
		// Checked before any coins are added or any purchase is made, so the item code starts out
		// as not purchased.
		assertFalse(offMain(p::queryIsPurchasedItemCode));
		server.addCoins(userNo, 300);
		final String paymentId = offMain(p::queryPaymentId);
		offMain(() -> p.completeItemPurchase(paymentId));

		assertTrue(offMain(p::queryIsPurchasedItemCode));
		// History from "20120823" with argument 1 must contain a single-quantity order carrying
		// this payment id; the string is also the failure message.
		String history = offMain(() -> p.queryHistoryString("20120823", 1));
		assertTrue(history, history.contains("<orderQuantity>1</orderQuantity>") && history.contains(paymentId));
		// A well-formed but unknown payment id yields false rather than an exception.
		assertFalse(offMain(() -> p.queryIsPurchasedPaymentId("0123456789abcdef0123456789abcdef")));
	}

	/**
	 * Expects the call to throw exactly this class and this message; a subclass fails the class
	 * check. fail throws an AssertionError, which is an Error and not an Exception, so the catch
	 * block cannot swallow it.
	 */
	private static void fails(Class<?> type, String message, Callable<?> call) {
		try {
			offMain(call);
			fail("no " + message);
		} catch (Exception e) {
			assertEquals(type, e.getClass());
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void storeErrorsReachTheGameAsTheirExceptions() throws Exception {
		final Purchase p = new Purchase(token);
		p.setItemCode("ITEM3");
		final String paymentId = offMain(p::queryPaymentId);
		// No coins were added for ITEM3, so completion fails for lack of balance.
		fails(IllegalArgumentException.class, "Purchase error (Lack in balance)", () -> p.completeItemPurchase(paymentId));
		fails(IllegalArgumentException.class, "Parameter error (Uncorrected paymentId format)",
				() -> p.completeItemPurchase("x"));
		fails(IllegalArgumentException.class, "No appropriate data (Purchase method)", () -> p.queryCoinList("Z"));
		// An unknown access token is reported as missing data, while a null token (next line) is
		// reported as no login, with a plain Exception.
		fails(IllegalArgumentException.class, "No appropriate data (AccessToken)", new Purchase("0123")::queryItemList);
		fails(Exception.class, "No login to G-Gee", new Purchase(null)::queryUserCoinBalance);
		p.setItemCode("NOPE");
		fails(IllegalArgumentException.class, "No appropriate data (Item)", p::queryItemInfo);

		ConnectivityManager cm = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, queryItemList fails with an IOException. The two purchased
		// queries instead fail with an IllegalArgumentException that has no message.
		shadowOf(cm).setActiveNetworkInfo(null);
		fails(IOException.class, "Network error (mainly if no connection.)", p::queryItemList);
		fails(IllegalArgumentException.class, null, () -> p.queryIsPurchasedPaymentId(paymentId));
		fails(IllegalArgumentException.class, null, p::queryIsPurchasedItemCode);
	}
}
