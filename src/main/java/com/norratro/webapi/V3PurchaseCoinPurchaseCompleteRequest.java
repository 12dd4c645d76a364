/*
 * Session key, settlement result, signature and delay are set after construction and must be in
 * place before run(). run() checks settlementNo; its own connect() then checks the path and
 * session key, opens the connection and hands it to the base class. run() then adds the parameters
 * and the Cookie header and reads the reply.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

/**
 * Request of v3.purchase.coinPurchaseComplete: adds the coins of a Google Play purchase.
 * Authenticates with the session key as a Cookie header; the key arrives by setter, so connect()
 * is overridden as in WebApiCoinPurchaseComplete. Null values are not sent.
 */
public class V3PurchaseCoinPurchaseCompleteRequest extends WebApiRequestBase {

	/**
	 * Its own copies of context and path, which the overridden connect() uses to open the
	 * connection.
	 */
	private final Context context;
	private final String path;
	private final String appId;
	private final int coinType;
	private final String coinId;
	private final String settlementNo;
	private String settlementResult;
	private String signature;
	private String sessionKey;
	private boolean delay = false;

	public V3PurchaseCoinPurchaseCompleteRequest(Context context, String path, String appId, int coinType,
			String coinId, String settlementNo) {
		// An empty access token goes to the base class, because this request authenticates with
		// the session key.
		super(context, path, "");
		this.context = context;
		this.path = path;
		this.appId = appId;
		this.coinType = coinType;
		this.coinId = coinId;
		this.settlementNo = settlementNo;
	}

	public void setSettlementResult(String settlementResult) {
		this.settlementResult = settlementResult;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("V3PurchaseCoinPurchaseCompleteRequest run()");

		// settlementNo is checked before connect(), so an invalid request never opens a
		// connection.
		if (null == settlementNo || 0 == settlementNo.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			if (null != appId) {
				addParam("appId", appId);
			}
			// coinType is a primitive and is always sent; the null checks apply only to the
			// strings.
			addParam("coinType", coinType);
			if (null != coinId) {
				addParam("coinId", coinId);
			}
			addParam("settlementNo", settlementNo);
			if (null != settlementResult) {
				addParam("settlementResult", settlementResult);
			}
			if (null != signature) {
				addParam("signature", signature);
			}
			if (delay) {
				addParam("delay", Boolean.toString(true));
			}
			// The header carries the session key, which connect() has already checked is
			// non-empty.
			addHeader("Cookie:" + sessionKey);
			ret = receive();
		}
		return ret;
	}

	@Override
	public WebApiResultCode connect() {
		// Checks run in order, so a request missing both path and session key reports
		// PARAMETER_ERROR, not SESSIONKEY_ERROR.
		if (null == path || 0 == path.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}
		// setSessionKey() must have been called with a non-empty key; otherwise no connection is
		// opened.
		if (null == sessionKey || 0 == sessionKey.length()) {
			return WebApiResultCode.SESSIONKEY_ERROR;
		}

		HttpConnection connection = new HttpConnection(0);
		connection.setRetries(-1);
		connection.setContext(this.context);
		connection.setTimeouts(5000, 10000);
		// A non-zero result from open() is reported as PARAMETER_ERROR, and no connection is
		// registered.
		if (0 != connection.open(path, 0, 2, 0)) {
			return WebApiResultCode.PARAMETER_ERROR;
		}
		// Registers the open connection with the base class before run() adds parameters and the
		// header.
		setConnection(connection);

		return WebApiResultCode.RESULT_OK;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.V3_PURCHASE_COIN_PURCHASE_COMPLETE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
