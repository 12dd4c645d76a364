/*
 * parse requires a "coins" array and throws JSONException otherwise. getCoins hands out that same
 * array, so callers share it and do not get a copy.
 */
package com.norratro.webapi;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reply of coin.getList: coins[] of coinId, quantity, price and sku.
 */
public class CoinListResponse extends JsonResponse {

	private JSONArray coins;

	public CoinListResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		coins = json.getJSONArray("coins");
	}

	public JSONArray getCoins() {
		return coins;
	}
}
