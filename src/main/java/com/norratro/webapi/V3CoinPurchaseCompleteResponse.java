/*
 * Wraps a reply that carries only its stat; the default parse() is enough, because there are no
 * fields to read.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of v3.coin.purchaseComplete, which carries only its stat.
 */
public class V3CoinPurchaseCompleteResponse extends JsonResponse {

	public V3CoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
	}
}
