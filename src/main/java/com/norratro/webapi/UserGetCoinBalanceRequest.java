/*
 * Makes a single call: the reply is read only when connect() returns RESULT_OK, and otherwise the
 * connect failure is returned.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of user.getCoinBalance. Sends no parameters of its own, only the access token that connect() adds.
 */
public class UserGetCoinBalanceRequest extends WebApiRequestBase {

	public UserGetCoinBalanceRequest(Context context, String path, String accessToken) {
		super(context, path, accessToken);
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("UserGetCoinBalanceRequest run()");

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			ret = receive();
		}
		return ret;
	}

	/**
	 * Reports the request type to the base class and logs it each time it is asked.
	 */
	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.USER_GET_COIN_BALANCE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
