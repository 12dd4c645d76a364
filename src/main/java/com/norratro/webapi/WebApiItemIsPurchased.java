/*
 * Checks the purchase behind one payment ID. paymentId must be non-empty; then the access token,
 * paymentId and the hash flag are posted, and receive stores the reply.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiItemIsPurchased extends WebApiRequestBase {
	private final String paymentId;
	private boolean		hash	= false;

	public WebApiItemIsPurchased(Context context, String path, String accessToken, String paymentId) {
		super(context, path, accessToken);
		this.paymentId = paymentId;
	}

	public void setHash(boolean hash) {
		this.hash = hash;
	}

	/**
	 * response取得
	 * 
	 * @return WebApiResultCode
	 */
	protected WebApiResultCode run() {

		RuntimeLog.v("WebApiItemIsPurchased run()");

		if (null == paymentId || 0 == paymentId.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("paymentId", paymentId);
			// hash is always posted, as "true" or "false", so setHash has to be called before run.
			addParam("hash", Boolean.toString(hash));

			ret = receive();
		}

		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.ITEM_IS_PURCHASED;

		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);

		return reqType;
	}

}
