/*
 * Wraps the store web API calls of a Google Play purchase as static steps over the shared
 * GgeePurchase of an InAppBillingV3. The boolean steps fetch data that the purchase needs, store
 * it back into the purchase, and show a communication error dialog on failure. The int steps send
 * the order id, purchase JSON and signature of a PurchaseInfo, and only log their failures.
 * getCoinBalance and notifyRecoveredBalance read the balance afterwards.
 */
package com.norratro.purchase.googlev3;

import android.content.Context;

import com.norratro.purchase.CoinNotifier;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.ItemPaymentIdResponse;
import com.norratro.webapi.V3ItemCoinPurchaseCompleteResponse;
import com.norratro.webapi.V3PurchaseInAppKeyResponse;
import com.norratro.webapi.WebApiImpl;

/**
 * The store web API steps of a Google Play purchase. Each step reads the purchase data of the
 * InAppBillingV3 it is given; the int steps return 0 on success and -1 otherwise. All steps block.
 */
final class PaymentFlow {

	private PaymentFlow() {
	}

	/**
	 * Fetches the payment id of an item purchase. Coin-only and social purchases need none.
	 */
	static boolean requestPaymentId(InAppBillingV3 billing) {
		GgeePurchase purchase = billing.getGgeePurchase();
		// Social and coin-only purchases return true without a call, and the payment id stays as
		// it was.
		if (purchase.isSocial() || purchase.isChargeCoinOnly()) {
			return true;
		}
		WebApiImpl.JsonResult result = WebApiImpl.getItemPaymentId(billing.getContext(),
				purchase.getAccessToken(), purchase.getItemCode());
		// On failure the purchase is left unchanged; isOk has already shown the error dialog, so
		// the caller just stops.
		if (!isOk(billing, result)) {
			return false;
		}
		// The cast relies on WebApiImpl returning an ItemPaymentIdResponse for this request when
		// the result is OK.
		purchase.setPaymentId(((ItemPaymentIdResponse) result.getJsonResponse()).getPaymentId());
		return true;
	}

	/**
	 * Fetches the in-app key, the Google Play product id (SKU) to buy.
	 */
	static boolean requestInAppKey(InAppBillingV3 billing) {
		GgeePurchase purchase = billing.getGgeePurchase();
		WebApiImpl.JsonResult result = WebApiImpl.getV3InAppKey(billing.getContext(), purchase.getAccessToken(),
				purchase.getGsSig(), purchase.isSocial());
		if (!isOk(billing, result)) {
			return false;
		}
		// The in-app key becomes the product id that the Google Play purchase is made for.
		purchase.setProductId(((V3PurchaseInAppKeyResponse) result.getJsonResponse()).getInAppKey());
		return true;
	}

	/**
	 * Registers the purchase (order id, purchase JSON and signature) before it is consumed.
	 */
	static int registerPurchase(InAppBillingV3 billing, PurchaseInfo info) {
		GgeePurchase purchase = billing.getGgeePurchase();
		// Here the coin id goes as a string, as in the other v3 steps; completeCoinPurchase passes
		// it as an int.
		return toCode(WebApiImpl.registV3PurchaseInfo(billing.getContext(), purchase.getAccessToken(),
				purchase.getGsSig(), purchase.getItemCode(), String.valueOf(purchase.getCoinId()), info.getOrderId(),
				info.getJson(), info.getSignature(), purchase.isSocial()));
	}

	/** Adds the coins of a coin-only purchase. */
	static int chargeCoin(InAppBillingV3 billing, PurchaseInfo info, boolean isRecovery) {
		GgeePurchase purchase = billing.getGgeePurchase();
		// Goes through sessionKey, so a purchase without gsSig falls back to the store session
		// cookie; the settlement type is converted by coinType.
		return toCode(WebApiImpl.completeV3PurchaseCoin(billing.getContext(), purchase.getAppId(),
				coinType(purchase), String.valueOf(purchase.getCoinId()), info.getOrderId(), info.getJson(),
				info.getSignature(), sessionKey(billing), isRecovery));
	}

	/** Adds the coins of a social game purchase. */
	static int chargeSocialCoin(InAppBillingV3 billing, PurchaseInfo info) {
		GgeePurchase purchase = billing.getGgeePurchase();
		// Unlike chargeCoin, this passes gsSig and the access token directly and has no recovery
		// flag.
		return toCode(WebApiImpl.completeV3CoinPurchase(billing.getContext(), purchase.getAppId(),
				coinType(purchase), String.valueOf(purchase.getCoinId()), info.getOrderId(), info.getJson(),
				info.getSignature(), purchase.getGsSig(), purchase.getAccessToken()));
	}

	/** Adds the coins of the purchase and buys the item with them; keeps the item info. */
	static int purchaseItemWithCoin(InAppBillingV3 billing, PurchaseInfo info, boolean isRecovery) {
		GgeePurchase purchase = billing.getGgeePurchase();
		// Math.max clamps the parsed coin quantity at 0, so a negative value from parseCoinValue
		// is sent as 0.
		WebApiImpl.JsonResult result = WebApiImpl.completeV3ItemCoinPurchase(billing.getContext(),
				purchase.getAccessToken(), purchase.getItemCode(),
				Math.max(0, CoinNotifier.parseCoinValue(purchase.getItemCoinQuantity())),
				String.valueOf(purchase.getCoinId()), info.getOrderId(), purchase.getGsSig(), info.getJson(),
				info.getSignature(), purchase.getAppId(), isRecovery);
		int ret = toCode(result);
		// Item info is stored only on success, so a failed call keeps the previous value, which is
		// "" for a fresh purchase.
		if (ret == 0) {
			purchase.setItemInfo(((V3ItemCoinPurchaseCompleteResponse) result.getJsonResponse()).getItemInfo());
		}
		return ret;
	}

	/** The coin balance, or "" when it cannot be read. */
	static String getCoinBalance(InAppBillingV3 billing) {
		WebApiImpl.JsonResult result = WebApiImpl.getUserCoinBalance(billing.getContext(),
				billing.getGgeePurchase().getAccessToken());
		// Any non-OK result gives "" and is not logged.
		if (WebApiImpl.WebApiImplResultCode.RESULT_OK != result.getResultCode()) {
			return "";
		}
		return ((BalanceResponse) result.getJsonResponse()).getBalance();
	}

	/** Reports a purchase that could not be consumed. */
	static int reportConsumeError(InAppBillingV3 billing, PurchaseInfo info, InAppBillingV3ErrorCode errorCode) {
		GgeePurchase purchase = billing.getGgeePurchase();
		// Sends both the numeric code and the constant name of the failure, e.g. 8 and
		// RESULT_ITEM_NOT_OWNED; the last argument is always false here.
		return toCode(WebApiImpl.consumePurchaseError(billing.getContext(), purchase.getAccessToken(),
				purchase.getAppId(), String.valueOf(purchase.getCoinId()), info.getOrderId(), info.getJson(),
				info.getSignature(), errorCode.getCode(), errorCode.name(), false));
	}

	/** Recovery of a V1 social purchase: adds its coins. */
	static int completeCoinPurchase(InAppBillingV3 billing, PurchaseInfo info) {
		GgeePurchase purchase = billing.getGgeePurchase();
		// This V1 recovery passes the coin id as an int and the settlement type as its raw string,
		// unlike the v3 steps.
		return toCode(WebApiImpl.completeCoinPurchase(billing.getContext(), purchase.getAppId(),
				purchase.getCoinId(), purchase.getSettlementType(), info.getOrderId(), info.getJson(),
				info.getSignature(), purchase.getGsSig()));
	}

	/** Recovery of a V1 item purchase: adds its coins and buys the item. */
	static int completeItemCoinPurchase(InAppBillingV3 billing, PurchaseInfo info) {
		GgeePurchase purchase = billing.getGgeePurchase();
		Context context = billing.getContext();
		// Passes the app's own package name and the stored payment id, and the last argument is
		// always true.
		return toCode(WebApiImpl.completeItemCoinPurchase(context, purchase.getAccessToken(),
				purchase.getItemCode(), Math.max(0, CoinNotifier.parseCoinValue(purchase.getItemCoinQuantity())),
				context.getPackageName(), purchase.getPaymentId(), purchase.getGsSig(), info.getJson(),
				info.getSignature(), true));
	}

	/** Passes the balance after a recovery to the listener. */
	static void notifyRecoveredBalance(InAppBillingV3 billing, RecoveryListener listener) {
		// Blocks on getCoinBalance, so the listener gets "" when the balance cannot be read.
		listener.onResult(getCoinBalance(billing));
	}

	/**
	 * The session key of the store: the one the purchase was started with, otherwise the store
	 * session cookie.
	 */
	private static String sessionKey(InAppBillingV3 billing) {
		String gsSig = billing.getGgeePurchase().getGsSig();
		// An empty gsSig counts as missing, so both null and "" fall back to the cookie.
		if (gsSig != null && gsSig.length() != 0) {
			return gsSig;
		}
		return CoinNotifier.getStoreSessionKey(billing.getContext());
	}

	/** The settlement type as the number the v3 API takes, or 0 when it is not a number. */
	private static int coinType(GgeePurchase purchase) {
		try {
			// For example, "2" gives 2, while null or "abc" give 0, because Integer.parseInt
			// throws NumberFormatException for both.
			return Integer.parseInt(purchase.getSettlementType());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static boolean isOk(InAppBillingV3 billing, WebApiImpl.JsonResult result) {
		if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
			return true;
		}
		BillingLog.error("web api error " + result.getRequestType() + " " + result.getResultCode() + " "
				+ result.getErrorMessage());
		// Showing the dialog here means the boolean steps report their own errors, while the int
		// steps, through toCode, only log.
		billing.getListener().showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_COMMNICATION_ERROR);
		return false;
	}

	private static int toCode(WebApiImpl.JsonResult result) {
		// Every non-OK web API result is logged and collapsed to -1, so callers see only 0 or -1.
		if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
			return 0;
		}
		BillingLog.error("web api error " + result.getRequestType() + " " + result.getResultCode() + " "
				+ result.getErrorMessage());
		return -1;
	}
}
