/*
 * Sends itemCode and paymentId, plus hash=true when setHash(true) was called before run(). run()
 * checks both values, opens the connection, adds the parameters and reads the reply, and it
 * returns the first result that is not RESULT_OK.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

/**
 * Request of purchase.itemPurchaseComplete: pays an item with coins under its paymentId.
 */
public class ItemPurchaseCompleteRequest extends WebApiRequestBase {

	private final String itemCode;
	private final String paymentId;
	private boolean hash = false;

	public ItemPurchaseCompleteRequest(Context context, String path, String accessToken, String itemCode,
			String paymentId) {
		super(context, path, accessToken);
		this.itemCode = itemCode;
		this.paymentId = paymentId;
	}

	public void setHash(boolean hash) {
		this.hash = hash;
	}

	protected WebApiResultCode run() {
		RuntimeLog.v("ItemPurchaseCompleteRequest run()");

		// Both values are required: null or empty returns PARAMETER_ERROR before any connection is
		// opened.
		if (null == itemCode || 0 == itemCode.length() || null == paymentId || 0 == paymentId.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		// Parameters are added only after connect() succeeds; a failed connect result is returned
		// unchanged.
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("itemCode", itemCode);
			addParam("paymentId", paymentId);
			// With hash false, the parameter is left out rather than sent as false.
			if (hash) {
				addParam("hash", Boolean.toString(true));
			}
			ret = receive();
		}
		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.PURCHASE_ITEM_PURCHASE_COMPLETE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
