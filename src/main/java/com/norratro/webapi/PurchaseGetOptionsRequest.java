/*
 * Opens the connection and reads the reply only if connect() returns RESULT_OK; otherwise it hands
 * back the connect result as it is.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of purchase.getOptions. Sends no parameters of its own, only the access token that connect() adds.
 */
public class PurchaseGetOptionsRequest extends WebApiRequestBase {

	public PurchaseGetOptionsRequest(Context context, String path, String accessToken) {
		super(context, path, accessToken);
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("PurchaseGetOptionsRequest run()");

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			ret = receive();
		}
		return ret;
	}

	/**
	 * Tells the base class which API this is, and logs the type on every call.
	 */
	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.PURCHASE_GET_OPTIONS;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
