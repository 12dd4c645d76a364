/*
 * Starts a coin purchase for one item code. A null or empty code fails with PARAMETER_ERROR before
 * connecting. Otherwise connect adds the access token, itemCode is posted, and receive stores the
 * reply body in the base response.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiPurchaseCoinPurchaseStart extends WebApiRequestBase	{

	private final String itemCode;

	/**
	 * コンストラクタ
	 * @param context
	 * @param path
	 * @param accessToken
	 * @param itemCode
	 */
	public WebApiPurchaseCoinPurchaseStart(Context context, String path, String accessToken,
			String itemCode) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
	}

	public WebApiResultCode run() {
		RuntimeLog.v("WebApiPurchaseCoinPurchaseStart run()");


        if (null == itemCode || 0 == itemCode.length()) {
        	return WebApiResultCode.PARAMETER_ERROR;
        }

        WebApiResultCode ret = connect();
        // Any connect failure, such as a missing access token, is returned without posting
        // anything.
        if (WebApiResultCode.RESULT_OK == ret) {
        	addParam("itemCode", itemCode);

	        ret = receive();
        }

        return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.PURCHASE_COIN_PURCHASE_START;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
