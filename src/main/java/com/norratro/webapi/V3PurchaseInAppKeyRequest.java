/*
 * Makes a single call with no parameters of its own: it connects, and on RESULT_OK it reads the
 * reply.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of v3.purchase.getInAppKey, authenticated by the access token or, for social games, by
 * the session key.
 */
public class V3PurchaseInAppKeyRequest extends WebApiRequestBase {

	public V3PurchaseInAppKeyRequest(Context context, String path, String accessToken, String sessionKey,
			boolean useSessionKey) {
		// Only one credential reaches the base class: the session key when useSessionKey is true,
		// otherwise the access token, with the flag passed along as well.
		super(context, path, useSessionKey ? sessionKey : accessToken, useSessionKey);
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("V3PurchaseInAppKeyRequest run()");

		// A connect failure is returned without reading anything.
		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.V3_PURCHASE_GET_INAPP_KEY;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
