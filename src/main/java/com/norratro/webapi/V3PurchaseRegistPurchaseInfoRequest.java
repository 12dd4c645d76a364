/*
 * Fixes all values at construction. run() checks settlementNo, connects with whichever credential
 * the constructor chose, adds the values that are present and reads the reply.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of v3.purchase.registPurchaseInfo: registers a Google Play purchase (its order id, JSON
 * and signature) before it is consumed. Null values are not sent.
 */
public class V3PurchaseRegistPurchaseInfoRequest extends WebApiRequestBase {

	private final String itemCode;
	private final String coinId;
	private final String settlementNo;
	private final String settlementResult;
	private final String signature;

	public V3PurchaseRegistPurchaseInfoRequest(Context context, String path, String accessToken, String sessionKey,
			String itemCode, String coinId, String settlementNo, String settlementResult, String signature,
			boolean useSessionKey) {
		// Only the chosen credential is handed to the base class: the session key when
		// useSessionKey is true, otherwise the access token.
		super(context, path, useSessionKey ? sessionKey : accessToken, useSessionKey);
		this.itemCode = itemCode;
		this.coinId = coinId;
		this.settlementNo = settlementNo;
		this.settlementResult = settlementResult;
		this.signature = signature;
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("V3PurchaseRegistPurchaseInfoRequest run()");

		// settlementNo is required; null or empty returns PARAMETER_ERROR before any connection is
		// made.
		if (null == settlementNo || 0 == settlementNo.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			// itemCode is optional here, unlike in the item purchase requests, and is left out
			// when null.
			if (null != itemCode) {
				addParam("itemCode", itemCode);
			}
			if (null != coinId) {
				addParam("coinId", coinId);
			}
			// The only parameter sent unconditionally, since the guard above has already checked
			// it.
			addParam("settlementNo", settlementNo);
			if (null != settlementResult) {
				addParam("settlementResult", settlementResult);
			}
			if (null != signature) {
				addParam("signature", signature);
			}
			// Runs only after connect() has succeeded, so the returned value is either the connect
			// failure or the receive() result.
			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.V3_PURCHASE_REGIST_PURCHASE_INFO;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
