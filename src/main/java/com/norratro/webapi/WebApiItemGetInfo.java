/*
 * Fetches details for one item code. A null or empty code fails with PARAMETER_ERROR before any
 * connection is made. Otherwise connect adds the access token, itemCode is posted, and receive
 * stores the reply body.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiItemGetInfo extends WebApiRequestBase {

	private final String itemCode;

	/**
	 * コンストラクタ
	 * @param path
	 * @param accessToken

	 */
	public WebApiItemGetInfo(Context context, String path, String accessToken, String itemCode) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
	}

	/**
	 * receive()のラッピング
	 * 
	 * @return WebApiResultCode
	 */
	protected WebApiResultCode run() {

		RuntimeLog.v("WebApiItemGetInfo run()");

		if (null == itemCode || 0 == itemCode.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		// A failed connect result, such as ACCESS_TOKEN_ERROR, is passed back unchanged.
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("itemCode", itemCode);
	
			ret = receive();
		}
		
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.ITEM_GET_INFO;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
