/*
 * Holds the settings shared with the screens in statics: orientation, background and last error
 * code. Everything else is per-instance state for one caller. A start method builds an intent;
 * startScreen launches it on the UI thread and parks the calling thread on a UtilArgument until
 * onActivityResult maps the screen's result and signals it. startScreen therefore returns only
 * once the activity's onActivityResult is forwarded here. Request methods call WebApiImpl on the
 * calling thread, map the outcome with toResultCode, and store the body or parsed fields for the
 * getters, clearing most of them on failure.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.norratro.GgeeSdk;
import com.norratro.service.MyErrorCode;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.webapi.CoinPurchaseStartResponse;
import com.norratro.webapi.ItemIsPurchasedXmlResponse;
import com.norratro.webapi.ItemPaymentIdResponse;
import com.norratro.webapi.WebApiImpl;

/**
 * Core of the purchase API behind PurchaseBridge.
 * <p>
 * The start methods open a purchase screen for the request code set by setRequestCode and block
 * until onActivityResult delivers its result, so they must run off the UI thread. The request
 * methods call the store web API synchronously and return 0 or the negative code that
 * PurchaseBridge.throwPurchaseError expects; their results are then read with the getters.
 */
public class PurchaseMain {

	/** Result of a cancelled purchase screen. */
	public static final int RESULT_ERROR_CANCEL = MyErrorCode.GGEE_ERROR_CANCEL;

	/**
	 * Starts as "portrait"; setUpScreen and initialize read it at every screen start.
	 */
	private static String sOrientation = "portrait";
	/**
	 * The copy made by setBackground. While it is null, the screens keep their window's own
	 * background.
	 */
	private static byte[] sBackground;
	/**
	 * Set through onErrorCodeSet; in this class it is only logged.
	 */
	private static int sLastErrorCode = -1;

	private Context context;
	/**
	 * Starts every screen and runs the terms dialog. setActivity also makes it the context used
	 * for the preferences and web requests.
	 */
	private Activity activity;
	private String appId;
	/**
	 * Passed to startActivityForResult. It is 0 until setRequestCode is called.
	 */
	private int requestCode;

	/**
	 * Non-null only while startScreen waits, so onActivityResult signals only a start that is
	 * still waiting.
	 */
	private UtilArgument resultWaiter;
	private int lastResult;
	private String lastItemCode = "";
	private String lastPaymentId = "";

	/**
	 * Body of the last JSON request, or null after a failed one; XML requests leave it as it is.
	 */
	private String resultJson;
	private String userCoinBalance;
	/**
	 * Kept from the last successful start request; a failed request leaves the old value in place.
	 */
	private int startItemPurchaseResult;
	private String paymentId;
	private boolean purchased;
	private String purchasedItemCode;
	private String purchasedOrderDate;
	private String purchaseHistory;

	/**
	 * @param context コンテキスト
	 * @param activity the activity that starts the purchase screens and receives their results
	 * @param appId アプリID (nullable; see setAppId)
	 * @param accessToken not used until a start or request method passes one (nullable)
	 */
	public PurchaseMain(Context context, Activity activity, String appId, String accessToken) {
		this.context = context;
		this.activity = activity;
		this.appId = appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void setActivity(Activity activity) {
		this.activity = activity;
		this.context = activity;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	/** "portrait" or "landscape"; the purchase screens follow it. */
	public static void setOrientation(String orientation) {
		sOrientation = orientation;
	}

	static String getOrientation() {
		return sOrientation;
	}

	/**
	 * Sets the background image of the purchase screens.
	 * 
	 * @param data image bytes
	 * @param length number of bytes to use
	 * @param mode background mode (the image is stretched in every mode)
	 * @return 0, or -5 when data is null or shorter than length
	 */
	public int setBackground(byte[] data, int length, int mode) {
		// For example, a 10-byte array with length 4 keeps the first 4 bytes. Length 11 returns
		// the error and keeps the previous background.
		if (data == null || length < 0 || data.length < length) {
			return MyErrorCode.GGEE_ERROR_BAD_ARGUMENT;
		}
		// A copy is kept, so later changes to the caller's array do not reach the screens.
		sBackground = java.util.Arrays.copyOf(data, length);
		return 0;
	}

	static byte[] getBackground() {
		return sBackground;
	}

	/** Keeps the detailed code of the last purchase error (see PurchaseErrorCode). */
	public static void onErrorCodeSet(int errorCode) {
		sLastErrorCode = errorCode;
	}

	// ====================================================================
	//  purchase screens
	// ====================================================================

	/** Item list → item → purchase. */
	public int startPurchase(String accessToken, String iconDir) {
		Intent intent = new Intent(context, ItemListActivity.class);
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("iconDir", iconDir);
		return startScreen(intent);
	}

	/** One item → purchase. */
	public int startPurchaseWithItemCode(String accessToken, String itemCode, String iconDir) {
		Intent intent = new Intent(context, ItemInfoActivity.class);
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("itemCode", itemCode);
		intent.putExtra("iconDir", iconDir);
		return startScreen(intent);
	}

	/** Item list limited to the comma-separated item codes of itemList → item → purchase. */
	public int startPurchaseWithItemList(String accessToken, String itemList, String iconDir) {
		Intent intent = new Intent(context, ItemListActivity.class);
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("itemList", itemList);
		intent.putExtra("iconDir", iconDir);
		return startScreen(intent);
	}

	/** Coin selection for an item → payment screen → purchase. */
	public int startCoinSelect(String accessToken, String itemCode) {
		Intent intent = new Intent(context, ChargeCoinActivity.class);
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("itemCode", itemCode);
		return startScreen(intent);
	}

	/** Coin charge only, on the payment screen of the purchase option. */
	public int startCoinCharge(String accessToken, String purchaseOption, int coinId) {
		// The payment screen comes straight from purchaseOption, so no option or coin list is
		// shown. No itemCode is sent, and isChaegeCoinOnly true marks a charge with no item.
		Intent intent = new Intent(context, ChargeCoinActivity.getPaymentActivity(purchaseOption));
		intent.putExtra("accessToken", accessToken);
		intent.putExtra("serviceId", GgeeSdk.getInstance().getServiceId());
		intent.putExtra("appId", appId);
		intent.putExtra("coinId", coinId);
		intent.putExtra("settlementType", purchaseOption);
		intent.putExtra("isChaegeCoinOnly", true);
		return startScreen(intent);
	}

	/** Shows the terms of purchase in a dialog; does not wait for it. */
	public int showTerms() {
		// Posted to the UI thread because the caller may be on another thread; 0 is returned
		// before the dialog is shown.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setMessage(GgeeSdk.getInstance().getResourceId("R.string.ggee_terms"))
						.setPositiveButton(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_ok"), null)
						.show();
			}
		});
		return 0;
	}

	/**
	 * Starts the screen on the UI thread and waits for onActivityResult.
	 */
	private int startScreen(final Intent intent) {
		RuntimeLog.d("startScreen() " + intent.getComponent() + " requestCode:" + requestCode);
		// These defaults are in place before the screen opens. onActivityResult overwrites
		// lastResult, and it replaces the item code and payment id only on RESULT_OK with data.
		lastItemCode = "";
		lastPaymentId = "";
		lastResult = MyErrorCode.GGEE_ERROR_SYSTEM;
		PurchaseErrorCode.resetErrorCode();
		// A fresh waiter for each start; onActivityResult signals only the current one.
		resultWaiter = new UtilArgument();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.startActivityForResult(intent, requestCode);
			}
		});
		// Blocks the calling thread. If called on the UI thread, the result could never arrive,
		// because onActivityResult is also delivered on the UI thread.
		resultWaiter.waitResult();
		resultWaiter = null;
		return lastResult;
	}

	/**
	 * Takes the result of the purchase screen: RESULT_OK gives 0, RESULT_CANCELED gives
	 * RESULT_ERROR_CANCEL and an error gives -1.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RuntimeLog.d("onActivityResult() resultCode:" + resultCode + " lastErrorCode:" + sLastErrorCode);
		if (Activity.RESULT_OK == resultCode) {
			// For example, RESULT_OK with data holding itemCode "a" and no paymentId sets
			// lastResult 0, lastItemCode "a" and lastPaymentId "". RESULT_ERROR (2) from a screen
			// falls into the last branch as a system error.
			lastResult = 0;
			if (data != null) {
				lastItemCode = nonNull(data.getStringExtra("itemCode"));
				lastPaymentId = nonNull(data.getStringExtra("paymentId"));
			}
		} else if (Activity.RESULT_CANCELED == resultCode) {
			lastResult = RESULT_ERROR_CANCEL;
		} else {
			lastResult = MyErrorCode.GGEE_ERROR_SYSTEM;
		}
		// Null when no start is waiting; the codes above are still stored for the getters.
		if (resultWaiter != null) {
			resultWaiter.signal(true);
		}
	}

	public String getLastItemCode() {
		return lastItemCode;
	}

	/** The payment id of the last purchase screen, or "" (this literal) when there is none. */
	public String getLastPaymentId() {
		return lastPaymentId;
	}

	private static String nonNull(String value) {
		// Null and empty both give "", so the getters never return null.
		return (value == null || value.length() == 0) ? "" : value;
	}

	// ====================================================================
	//  saved payment id
	// ====================================================================

	/** The payment id saved by the last purchase screen, or "". */
	public String getSavedPaymentId() {
		// Written by PurchaseActivityBase.savePurchaseState under the same preference name and
		// key.
		return context.getSharedPreferences(PurchaseActivityBase.PREF_NAME, Context.MODE_PRIVATE)
				.getString(PurchaseActivityBase.PREF_KEY_PAYMENT_ID, "");
	}

	public void clearSavedPaymentId() {
		context.getSharedPreferences(PurchaseActivityBase.PREF_NAME, Context.MODE_PRIVATE).edit()
				.remove(PurchaseActivityBase.PREF_KEY_PAYMENT_ID).commit();
	}

	// ====================================================================
	//  web API requests
	// ====================================================================

	public int requestItemList(String accessToken) {
		return storeJson(WebApiImpl.getItemList(context, accessToken));
	}

	public int requestItemInfo(String accessToken, String itemCode) {
		return storeJson(WebApiImpl.getItemInfo(context, accessToken, itemCode));
	}

	public int requestUserCoinBalance(String accessToken) {
		WebApiImpl.JsonResult result = WebApiImpl.getUserCoinBalance(context, accessToken);
		int ret = storeJson(result);
		// userCoinBalance is the whole JSON body, not a parsed number, and it becomes null after a
		// failure.
		userCoinBalance = (ret == 0) ? resultJson : null;
		return ret;
	}

	public int requestStartItemPurchase(String accessToken, String itemCode) {
		WebApiImpl.JsonResult result = WebApiImpl.startCoinPurchase(context, accessToken, itemCode);
		int ret = storeJson(result);
		if (ret == 0) {
			// Parsed only on success; otherwise the previous value stays.
			startItemPurchaseResult = ((CoinPurchaseStartResponse) result.getJsonResponse()).getResult();
		}
		return ret;
	}

	public int requestPaymentId(String accessToken, String itemCode) {
		WebApiImpl.JsonResult result = WebApiImpl.getItemPaymentId(context, accessToken, itemCode);
		int ret = storeJson(result);
		// Cleared to null on failure, so getPaymentId never returns a stale id from an earlier
		// request.
		paymentId = (ret == 0) ? ((ItemPaymentIdResponse) result.getJsonResponse()).getPaymentId() : null;
		return ret;
	}

	public int requestCompleteItemPurchase(String accessToken, String itemCode, String paymentId) {
		return storeJson(WebApiImpl.completeItemPurchase(context, accessToken, itemCode, paymentId));
	}

	public int requestPurchaseOption(String accessToken) {
		return storeJson(WebApiImpl.getPurchaseOptions(context, accessToken));
	}

	public int requestCoinList(String accessToken, String itemCode, String type) {
		return storeJson(WebApiImpl.getCoinList(context, accessToken, itemCode, type));
	}

	public int requestIsPurchased(String accessToken, String paymentId) {
		WebApiImpl.XmlResult result = WebApiImpl.isItemPurchased(context, accessToken, paymentId);
		// XML requests are mapped like the others but do not touch resultJson.
		int ret = toResultCode(result);
		if (ret == 0) {
			ItemIsPurchasedXmlResponse response = (ItemIsPurchasedXmlResponse) result.getXmlResponse();
			purchased = response.isPurchased();
			purchasedItemCode = response.getItemCode();
			purchasedOrderDate = response.getOrderDate();
		} else {
			// A failed check clears all three fields, so isPurchased reads false.
			purchased = false;
			purchasedItemCode = null;
			purchasedOrderDate = null;
		}
		return ret;
	}

	/**
	 * @param range 1 for purchased items only, any other value for every payment
	 */
	public int requestPurchaseHistory(String accessToken, String itemCode, String orderDateFrom, int range) {
		WebApiImpl.XmlResult result = WebApiImpl.getItemPaymentHistory(context, accessToken, itemCode,
				orderDateFrom, range == 1);
		int ret = toResultCode(result);
		purchaseHistory = (ret == 0) ? result.getResponseBody() : null;
		return ret;
	}

	/** The JSON body of the last successful JSON request. */
	public String getResultJson() {
		return resultJson;
	}

	/** The JSON body of the last balance request. */
	public String getUserCoinBalance() {
		return userCoinBalance;
	}

	public int getStartItemPurchaseResult() {
		return startItemPurchaseResult;
	}

	public String getPaymentId() {
		return paymentId;
	}

	public boolean isPurchased() {
		return purchased;
	}

	public String getPurchasedItemCode() {
		return purchasedItemCode;
	}

	public String getPurchasedOrderDate() {
		return purchasedOrderDate;
	}

	/** The XML body of the last history request. */
	public String getPurchaseHistory() {
		return purchaseHistory;
	}

	private int storeJson(WebApiImpl.JsonResult result) {
		int ret = toResultCode(result);
		// The body is kept only on success, so getResultJson is null after any failed JSON
		// request.
		resultJson = (ret == 0) ? result.getResponseBody() : null;
		return ret;
	}

	/**
	 * Maps a web API result to the codes of PurchaseBridge.throwPurchaseError: error replies
	 * "P100".."P120" give -100..-120.
	 */
	private static int toResultCode(WebApiImpl.ApiResult result) {
		RuntimeLog.d("toResultCode() " + result.getRequestType() + " " + result.getResultCode());
		switch (result.getResultCode()) {
		case RESULT_OK:
			return 0;
		case PARAMETER_ERROR:
			return MyErrorCode.GGEE_ERROR_BAD_ARGUMENT;
		case ACCESS_TOKEN_ERROR:
			return MyErrorCode.GGEE_ERROR_NO_MEMBERSHIP;
		case NETWORK_NOT_CONNECTED:
		case HTTP_CLIENT_ERROR:
		case HTTP_SERVER_ERROR:
		case HTTP_OTHER_RESPONSE_CODE:
			// All four transport failures collapse into GGEE_ERROR_NETWORK, whereas
			// showWebApiError on the screens tells offline apart from HTTP errors.
			return MyErrorCode.GGEE_ERROR_NETWORK;
		case JSON_RESULT_ERROR:
			int code = PurchaseErrorCode.parseJsonErrorCode(((WebApiImpl.JsonResult) result).getErrorMessage());
			// For example, a parsed code of 99 or 121, or any reply outside 100..120, gives
			// GGEE_ERROR_PURCHASE_JSON_UNKNOWN.
			return (100 <= code && code <= 120) ? -code : MyErrorCode.GGEE_ERROR_PURCHASE_JSON_UNKNOWN;
		case JSON_ERROR_OTHERS:
			return MyErrorCode.GGEE_ERROR_PURCHASE_JSON_UNKNOWN;
		default:
			return MyErrorCode.GGEE_ERROR_SYSTEM;
		}
	}
}
