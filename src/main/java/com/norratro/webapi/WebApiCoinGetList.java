/*
 * Requests the coin list for one item code and type. Both must be non-empty. The base connect then
 * adds the access token, itemCode and type are posted, and receive reads the reply into the base
 * response.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiCoinGetList extends WebApiRequestBase {

	private final String type;
	private final String itemCode;

	/**
	 * コンストラクタ
	 * @param context
	 * @param path
	 * @param accessToken
	 */
    public WebApiCoinGetList(Context context, String path, String accessToken, String itemCode, String type) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
		this.type = type;
	}

	/**
	 * receive()のラッピング
	 * 
	 * @return WebApiResultCode
	 */
	public WebApiResultCode run() {

		RuntimeLog.v("WebApiCoinGetList run()");

		if (null == itemCode || 0 == itemCode.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		if (type == null || type.length() == 0) {
		    return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		// Parameters are added only after connect succeeds, because addParam does nothing without
		// a connection; a failed connect result is returned unchanged.
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("itemCode", itemCode);
			addParam("type", type);
	
			ret = receive();
		}
		
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.COIN_GET_LIST;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
