/*
 * Collects item and settlement data. signature and settlementResult can be set or replaced after
 * construction, and hash and delay are opt-in flags. All setters must run before run(), which
 * reads each field once while it adds the parameters after a successful connect().
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of v3.purchase.itemCoinPurchaseComplete: adds the coins of a Google Play purchase and
 * buys the item with them. Null values are not sent.
 */
public class V3ItemCoinPurchaseCompleteRequest extends WebApiRequestBase {

	private final String itemCode;
	private final int coinQuantity;
	private final String coinId;
	private final String settlementNo;
	private final String sessionKey;
	private final String appId;
	/**
	 * Not final, because setSignature() can replace the value given to the constructor.
	 */
	private String signature;
	private String settlementResult;
	private boolean hash = false;
	private boolean delay = false;

	public V3ItemCoinPurchaseCompleteRequest(Context context, String path, String accessToken, String itemCode,
			int coinQuantity, String coinId, String settlementNo, String sessionKey, String signature, String appId) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
		this.coinQuantity = coinQuantity;
		this.coinId = coinId;
		this.settlementNo = settlementNo;
		this.sessionKey = sessionKey;
		this.signature = signature;
		this.appId = appId;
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
		RuntimeLog.v("V3ItemCoinPurchaseCompleteRequest run()");

		// itemCode and settlementNo are both required; either one null or empty returns
		// PARAMETER_ERROR without connecting.
		if (null == itemCode || 0 == itemCode.length() || null == settlementNo || 0 == settlementNo.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("itemCode", itemCode);
			// coinQuantity is a primitive and is always sent, even when it is zero.
			addParam("coinQuantity", coinQuantity);
			if (null != coinId) {
				addParam("coinId", coinId);
			}
			addParam("settlementNo", settlementNo);
			if (null != sessionKey) {
				addParam("sessionKey", sessionKey);
			}
			// Each optional string is left out when null, so an unset settlementResult never
			// reaches the server.
			if (null != signature) {
				addParam("signature", signature);
			}
			if (null != appId) {
				addParam("appId", appId);
			}
			if (null != settlementResult) {
				addParam("settlementResult", settlementResult);
			}
			// The flags are sent only as "true"; a false flag leaves the parameter out.
			if (hash) {
				addParam("hash", Boolean.toString(true));
			}
			if (delay) {
				addParam("delay", Boolean.toString(true));
			}
			// The first result that is not RESULT_OK, whether from connect() or receive(), is what
			// run() returns.
			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.V3_PURCHASE_ITEM_COIN_PURCHASE_COMPLETE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
