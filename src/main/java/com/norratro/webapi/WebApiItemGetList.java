package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Sends no parameters of its own, only the access token that connect() adds.
 */
public class WebApiItemGetList extends WebApiRequestBase {

	/**
	 * コンストラクタ
	 * 
	 * @param path String
	 */
	public WebApiItemGetList(Context context, String path, String accessToken) {
		super(context, path, accessToken);
	}

	/**
	 * responseを取得する.
	 * 
	 * @return WebApiResultCode
	 */
	protected WebApiResultCode run() {

		RuntimeLog.v("WebApiItemGetList run()");

		WebApiResultCode ret = connect();

		if (WebApiResultCode.RESULT_OK == ret) {
			ret = receive();
		}

		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.ITEM_GET_LSIT;

		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);

		return reqType;
	}

}
