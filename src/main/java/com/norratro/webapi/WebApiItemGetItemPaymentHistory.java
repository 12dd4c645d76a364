/*
 * Asks for the payment history of one item code, optionally from orderDateFrom onward and
 * optionally limited to purchased items. setHash must be called before run to take effect.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiItemGetItemPaymentHistory extends WebApiRequestBase {
	private final String itemCode;
	private String orderDateFrom;
	private final boolean onlyPurchasedItem;
	/**
	 * Defaults to false and, unlike orderDateFrom, is always posted.
	 */
	private boolean	hash	= false;

	public WebApiItemGetItemPaymentHistory(Context context, String path, String accessToken, String itemCode,
			String orderDateFrom, boolean onlyPurchasedItem) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
		this.onlyPurchasedItem = onlyPurchasedItem;
		this.orderDateFrom = orderDateFrom;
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
		RuntimeLog.v("WebApiItemGetItemPaymentHistory run()");

		// Only itemCode is required, and it is checked before any connection is opened.
		if (null == itemCode || 0 == itemCode.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("itemCode", itemCode);
			// orderDateFrom is optional: null or empty leaves the parameter out entirely.
			if (orderDateFrom != null && orderDateFrom.length() != 0) {
				addParam("orderDateFrom", orderDateFrom);
			}
			// Both flags are always sent, as the strings "true" or "false".
			addParam("onlyPurchasedItem", Boolean.toString(onlyPurchasedItem));
			addParam("hash", Boolean.toString(hash));

			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.ITEM_GET_ITEM_PAYMENT_HISTORY;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
