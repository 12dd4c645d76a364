/*
 * Shows a coin purchase web page full screen, with a centred progress bar, and handles the page's
 * requests through a Handler. The page is loaded with a POST that carries the payment id, app id
 * and price. When the page asks to buy, a store-specific purchase activity is started for a
 * result, and the page is reloaded when it returns. Other messages from the page end the activity,
 * either with a URL result or as cancelled. initialize must succeed first; if it fails, the
 * activity finishes before any view exists.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;

import java.net.URLEncoder;

/**
 * The coin purchase page of a social game (SocialPurchaseWebView). When the page starts a
 * purchase, the coins are paid with Amazon on the Amazon services (3, 11 and 12) and with Google
 * Play otherwise; the page then reloads. Closing the page with a URL returns it as "returnUrl".
 * <p>
 * Extras: paymentId, appId, price.
 */
public class SocialWebPurchaseActivity extends PurchaseActivityBase {

	/** The purchase page under the jacket view root. */
	private static final String PURCHASE_PAGE = "purchase/coinPurchase.html";

	/**
	 * Created in onCreate; onActivityResult reloads it, so it must exist before any purchase
	 * screen returns.
	 */
	private SocialPurchaseWebView webView;

	@Override
	public String getPath() {
		return "purchase/social";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If base initialisation fails, the activity closes before any view or web view is built,
		// and nothing after this point runs.
		if (!initialize(savedInstanceState)) {
			finish();
			return;
		}
		// The ids are stored before the POST body is built, because the body reads them back
		// through the getters.
		setPaymentId(getIntent().getStringExtra("paymentId"));
		setAppId(getIntent().getStringExtra("appId"));

		FrameLayout layout = new FrameLayout(this);
		ProgressBar progressBar = new ProgressBar(this);
		webView = new SocialPurchaseWebView(this);
		layout.addView(webView);
		// Added after the web view so that it is drawn centred on top of it.
		layout.addView(progressBar, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
		setContentView(layout);

		// Each value is URL-encoded, and a missing extra becomes an empty value; for example, a
		// null price gives "&price=" at the end.
		String postParam = "paymentId=" + encode(getPaymentId()) + "&appId=" + encode(getAppId()) + "&price="
				+ encode(getIntent().getStringExtra("price"));
		// The handler passed here is how the page sends its purchase, return and cancel requests
		// back to this activity.
		webView.set(handler, getAppId(), PurchaseMain.getOrientation(), ServiceManager.getInstance().getServerAddress(),
				progressBar);
		webView.postUrl(ServiceUrls.getJacketViewUrl() + PURCHASE_PAGE, postParam.getBytes());
	}

	/**
	 * Returns an empty string for null input and also if encoding throws, so the POST body never
	 * contains the text "null".
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * coinId comes from arg1 of the page's message; the result of the started activity, whatever
	 * its request code or result, only triggers a reload.
	 */
	private void startPurchase(int coinId) {
		int serviceId = GgeeSdk.getInstance().getServiceId();
		boolean amazon = serviceId == GgeeSdk.SERVICE_ID_AMAZON || serviceId == GgeeSdk.SERVICE_ID_JAPAN_AMAZON
				|| serviceId == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL;
		RuntimeLog.d("startPurchase() coinId:" + coinId + " amazon:" + amazon);
		Intent intent = new Intent(this, amazon ? SocialAmazonPurchaseActivity.class : InAppBillingV3Activity.class);
		intent.putExtra("coinId", coinId);
		intent.putExtra("paymentId", getPaymentId());
		intent.putExtra("settlementType", ChargeCoinActivity.SETTLEMENT_TYPE_IN_APP);
		intent.putExtra("appId", getAppId());
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		RuntimeLog.d("onActivityResult() resultCode:" + resultCode);
		// The page shows the state of the payment id after the purchase.
		webView.reload();
	}

	private void returnUrl(String url) {
		Intent data = new Intent();
		data.putExtra("returnUrl", url);
		finishWithResult(RESULT_OK, data);
	}

	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the activity is aborted, messages are ignored, so a late page callback cannot
			// start a purchase or finish the activity again.
			if (isAborted()) {
				return;
			}
			switch (msg.what) {
			case 458754:
				startPurchase(msg.arg1);
				break;
			// Both codes end the activity with the same result, using msg.obj as the returned URL;
			// unknown codes are ignored.
			case 458755:
			case 458757:
				returnUrl((String) msg.obj);
				break;
			case 458756:
				finishWithResult(RESULT_CANCELED);
				break;
			default:
				break;
			}
		}
	};
}
