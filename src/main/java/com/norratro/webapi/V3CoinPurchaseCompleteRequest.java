/*
 * Holds all settlement data from construction. run() checks settlementNo, opens the connection,
 * adds whichever values are present and reads the reply, returning the first result that is not
 * RESULT_OK.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of v3.coin.purchaseComplete: adds the coins of a Google Play purchase made in a social
 * game. Null values are not sent.
 */
public class V3CoinPurchaseCompleteRequest extends WebApiRequestBase {

	private final String appId;
	private final int coinType;
	private final String coinId;
	private final String settlementNo;
	private final String settlementResult;
	private final String signature;
	private final String sessionKey;

	public V3CoinPurchaseCompleteRequest(Context context, String path, String appId, int coinType, String coinId,
			String settlementNo, String settlementResult, String signature, String sessionKey, String accessToken) {
		super(context, path, accessToken);
		this.appId = appId;
		this.coinType = coinType;
		this.coinId = coinId;
		this.settlementNo = settlementNo;
		this.settlementResult = settlementResult;
		this.signature = signature;
		this.sessionKey = sessionKey;
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("V3CoinPurchaseCompleteRequest run()");

		// settlementNo is the only required value; null or empty fails with PARAMETER_ERROR before
		// connecting.
		if (null == settlementNo || 0 == settlementNo.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		// Nothing is added unless connect() succeeds, so a connect failure sends no parameters.
		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			if (null != appId) {
				addParam("appId", appId);
			}
			// coinType is a primitive, so it is always sent, unlike the optional strings around
			// it.
			addParam("coinType", coinType);
			if (null != coinId) {
				addParam("coinId", coinId);
			}
			// Sent without a null check because the guard above has already rejected null or
			// empty.
			addParam("settlementNo", settlementNo);
			if (null != settlementResult) {
				addParam("settlementResult", settlementResult);
			}
			if (null != signature) {
				addParam("signature", signature);
			}
			if (null != sessionKey) {
				addParam("sessionKey", sessionKey);
			}
			// The result of receive() becomes the result of run().
			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.V3_COIN_PURCHASE_COMPLETE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
