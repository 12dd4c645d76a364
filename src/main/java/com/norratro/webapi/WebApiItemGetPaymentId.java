/*
 * Requests a payment ID for one item code. The access token comes from connect; itemCode and the
 * optional flags are posted before receive.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiItemGetPaymentId extends WebApiRequestBase {

	private final String itemCode;
	private boolean	hash;
	/**
	 * There is no setter, so responseType=JSON is posted on every request.
	 */
	private boolean	useJson	= true;

	public WebApiItemGetPaymentId(Context context, String path, String accessToken, String itemCode) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
	}

	public void setHash(boolean hash) {
		this.hash = hash;
	}

	/**
	 * responseを取得する.
	 * 
	 * @return WebApiResultCode
	 */
	public WebApiResultCode run() {

		RuntimeLog.v("WebApiItemGetPaymentId run()");

		if (null == itemCode || 0 == itemCode.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("itemCode", itemCode);
			// Sent only when true; false leaves the parameter out rather than posting "false".
			if (hash) {
				addParam("hash", Boolean.toString(true));
			}
			if (useJson) {
				addParam("responseType", "JSON");
			}

			ret = receive();
		}

		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.ITEM_GET_PAYMENT_ID;

		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);

		return reqType;
	}

}
