/*
 * Reports completion of a coin purchase, using the access token added by connect. Required fields
 * come through the constructor. settlementResult, delay and signature are optional and must be set
 * before run. run validates the fields, connects, posts the parameters and calls receive.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

public class WebApiPurchaseCoinPurchaseComplete extends WebApiRequestBase {

	private int coinId;
	private String type = "";
	private String settlementNo = "";
	private String settlementResult = "";
	private boolean delay = false;
	private String signature = "";

	/**
	 * コンストラクタ
	 * 
	 * @param path String
	 */
	public WebApiPurchaseCoinPurchaseComplete(Context context, String path, String accessToken, int coinId, String type,
			String settlementNo) {
		super(context, path, accessToken);
		this.coinId = coinId;
		this.type = type;
		this.settlementNo = settlementNo;
	}

	public void setSettlementResult(String settlementResult) {
		this.settlementResult = settlementResult;
	}

	public void setDelay(boolean delay) {
		this.delay = delay;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * response取得
	 * 
	 * @return WebApiResultCode
	 */
	public WebApiResultCode run() {
		RuntimeLog.v("WebApiPurchaseCoinPurchaseComplete run()");

		// coinId 0 passes; only negative IDs are rejected.
		if (coinId < 0 || null == type || 0 == type.length() || null == settlementNo || 0 == settlementNo.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {

			// 種別"8"/"D"の場合はsettlementResultが必須
			if ("8".endsWith(type) || "D".endsWith(type)) {

				if (settlementResult == null || settlementResult.length() == 0) {

					return WebApiResultCode.PARAMETER_ERROR;
				}

				addParam("settlementResult", settlementResult);
			}

			addParam("coinId", coinId);
			addParam("type", type);
			addParam("settlementNo", settlementNo);
			// delay is sent only when true, and signature only when non-empty.
			if (delay) {
				addParam("delay", Boolean.toString(true));
			}

			if (signature != null && signature.length() != 0) {
				addParam("signature", signature);
			}

			ret = receive();
		}

		return ret;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.PURCHASE_COIN_PURCHASE_COMPLETE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
