/*
 * parse requires an integer "result" field and throws JSONException when it is missing or not
 * numeric. getResult is 0 before parse.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of purchase.coinPurchaseStart.
 */
public class CoinPurchaseStartResponse extends JsonResponse {

	private int result;

	public CoinPurchaseStartResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		result = json.getInt("result");
	}

	public int getResult() {
		return result;
	}
}
