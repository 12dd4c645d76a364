/*
 * Every value, including the delay flag, is fixed at construction. run() checks settlementNo,
 * connects, adds the values that are present and reads the reply.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of v3.purchase.consumePurchaseError: reports a Google Play purchase that could not be
 * consumed. Null values are not sent.
 */
public class V3PurchaseConsumePurchaseErrorRequest extends WebApiRequestBase {

	private final String appId;
	private final String coinId;
	private final String settlementNo;
	private final String settlementResult;
	private final String signature;
	private final int errorCode;
	private final String message;
	private final boolean delay;

	public V3PurchaseConsumePurchaseErrorRequest(Context context, String path, String accessToken, String appId,
			String coinId, String settlementNo, String settlementResult, String signature, int errorCode,
			String message, boolean delay) {
		super(context, path, accessToken);
		this.appId = appId;
		this.coinId = coinId;
		this.settlementNo = settlementNo;
		this.settlementResult = settlementResult;
		this.signature = signature;
		this.errorCode = errorCode;
		this.message = message;
		this.delay = delay;
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("V3PurchaseConsumePurchaseErrorRequest run()");

		// settlementNo is the only required value; null or empty returns PARAMETER_ERROR without
		// connecting.
		if (null == settlementNo || 0 == settlementNo.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			if (null != appId) {
				addParam("appId", appId);
			}
			if (null != coinId) {
				addParam("coinId", coinId);
			}
			// Sent unconditionally, since the guard above guarantees it is non-empty.
			addParam("settlementNo", settlementNo);
			if (null != settlementResult) {
				addParam("settlementResult", settlementResult);
			}
			if (null != signature) {
				addParam("signature", signature);
			}
			// errorCode is a primitive and is always sent, whatever number the caller passed.
			addParam("errorCode", errorCode);
			if (null != message) {
				addParam("message", message);
			}
			// delay goes out only as "true"; false omits the parameter entirely.
			if (delay) {
				addParam("delay", Boolean.toString(true));
			}
			// The reply is read only after every parameter has been added.
			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.V3_CONSUME_PRUCHASE_ERROR;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
