/*
 * Opens the social coin purchase page through PurchaseBridge and checks the request the page
 * posts. It drives the page's "vividruntime" JavaScript interface from a worker thread. First
 * purchaseStart must launch InAppBillingV3Activity with the coin, payment id and settlement type;
 * the test answers that launch with a cancel. Then closePurchaseView finishes the page, and its
 * result, passed to GgeeSdk, must reach onPurchaseSuccess with the URL.
 */
package com.norratro;

import static com.norratro.StartChain.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;

import com.norratro.purchase.InAppBillingV3Activity;
import com.norratro.purchase.SocialPurchaseWebView;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.purchase.StoreTestBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

/**
 * The coin purchase page of a social game, opened as the game's web view bridge opens it: the page
 * starts a coin payment, and its close with a URL reaches the game's listener.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialWebPurchaseTest extends StoreTestBase {
	/**
	 * volatile because the listener may set it on another thread while the until loop reads it.
	 */
	private volatile String returned;

	private final GgeeGameWebViewOnListener listener = new GgeeGameWebViewOnListener() {
		@Override
		public void onGameFinish() {
		}

		@Override
		public void onGameFinishDialog() {
		}

		@Override
		public void onPurchaseSuccess(String url) {
			returned = url;
		}
	};

	@Test
	public void pageStartsThePaymentAndReturnsItsUrl() throws Exception {
		PurchaseBridge.getInstance().startSocialWebPurchase(listener, "pay-1", "1666", "https://example/token");
		Activity social = opened(game, SocialWebPurchaseActivity.class).get();
		// The page is expected as the first child of the first child of the activity's content
		// view; a different layout nesting breaks this cast.
		SocialPurchaseWebView page = (SocialPurchaseWebView) ((ViewGroup) ((ViewGroup) social.findViewById(android.R.id.content)).getChildAt(0))
				.getChildAt(0);
		// Shadow.extract returns the PostingWebView shadow, which records the postUrl call the
		// page made.
		StartChain.PostingWebView posted = Shadow.extract(page);
		assertTrue(posted.postedUrl, posted.postedUrl.endsWith("/jacket/1.0.0/view/purchase/coinPurchase.html"));
		assertEquals("paymentId=pay-1&appId=1666&price=https%3A%2F%2Fexample%2Ftoken", posted.postedBody);
		final SocialPurchaseWebView.SocialPurchaseJI js = (SocialPurchaseWebView.SocialPurchaseJI) shadowOf(page)
				.getJavascriptInterface("vividruntime");

		// The bridge method is called off the main thread, as a page script's calls arrive, so it
		// must post its UI work to the main looper.
		offMain(() -> {
			js.purchaseStart(3);
			return null;
		});
		// The activity start is posted, so the test polls with until instead of checking once.
		until(() -> shadowOf(social).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult payment = shadowOf(social).getNextStartedActivityForResult();
		assertEquals(InAppBillingV3Activity.class.getName(), payment.intent.getComponent().getClassName());
		assertEquals(3, payment.intent.getIntExtra("coinId", -1));
		assertEquals("pay-1", payment.intent.getStringExtra("paymentId"));
		assertEquals("8", payment.intent.getStringExtra("settlementType"));
		// A cancelled payment result is delivered; the page stays open until closePurchaseView.
		shadowOf(social).receiveResult(payment.intent, Activity.RESULT_CANCELED, null);

		offMain(() -> {
			js.closePurchaseView("https://example/return");
			return null;
		});
		// The page finishes asynchronously. Its result code and intent are then handed to GgeeSdk,
		// which must pass the URL on to the listener.
		until(social::isFinishing);
		GgeeSdk.getInstance().onPurchaseActivityResult(238949852, shadowOf(social).getResultCode(),
				shadowOf(social).getResultIntent());
		until(() -> returned != null);
		assertEquals("https://example/return", returned);
	}
}
