/*
 * run checks the two required fields, opens the connection through the base class, adds parameters
 * only after connect succeeds, and then calls receive. Any connect result other than OK is
 * returned as it is, with nothing sent. The optional fields and flags are read only inside run, so
 * they must be set before it.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of purchase.itemCoinPurchaseComplete: adds the coins of a store purchase and buys the
 * item with them in one step. Null values are not sent.
 */
public class ItemCoinPurchaseCompleteRequest extends WebApiRequestBase {

	private final String itemCode;
	private final int coinQuantity;
	private final String packageName;
	private final String paymentId;
	private final String sessionKey;
	private String signature;
	private String settlementResult;
	/**
	 * Each flag is sent only as "true" when set. false leaves the parameter out altogether.
	 */
	private boolean hash = false;
	private boolean delay = false;

	public ItemCoinPurchaseCompleteRequest(Context context, String path, String accessToken, String itemCode,
			int coinQuantity, String packageName, String paymentId, String sessionKey) {
		// The short form passes a null signature, which run leaves out unless setSignature
		// supplies one first.
		this(context, path, accessToken, itemCode, coinQuantity, packageName, paymentId, sessionKey, null);
	}

	public ItemCoinPurchaseCompleteRequest(Context context, String path, String accessToken, String itemCode,
			int coinQuantity, String packageName, String paymentId, String sessionKey, String signature) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
		this.coinQuantity = coinQuantity;
		this.packageName = packageName;
		this.paymentId = paymentId;
		this.sessionKey = sessionKey;
		this.signature = signature;
	}

	public void setHash(boolean hash) {
		this.hash = hash;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	public void setSettlementResult(String settlementResult) {
		this.settlementResult = settlementResult;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("ItemCoinPurchaseCompleteRequest run()");

		// Only these two fields are checked for empty. An empty packageName or sessionKey is still
		// sent, since the optional fields are skipped only when null.
		if (null == itemCode || 0 == itemCode.length() || null == paymentId || 0 == paymentId.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("itemCode", itemCode);
			// The quantity is always sent, 0 included, unlike the optional fields.
			addParam("coinQuantity", coinQuantity);
			addParam("paymentId", paymentId);
			if (null != packageName) {
				addParam("packageName", packageName);
			}
			if (null != sessionKey) {
				addParam("sessionKey", sessionKey);
			}
			if (null != settlementResult) {
				addParam("settlementResult", settlementResult);
			}
			if (null != signature) {
				addParam("signature", signature);
			}
			if (hash) {
				addParam("hash", Boolean.toString(true));
			}
			if (delay) {
				addParam("delay", Boolean.toString(true));
			}
			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.PURCHASE_ITEM_COIN_PURCHASE_COMPLETE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
