/*
 * Overrides nothing, so only what the base class parses from the body is available.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of coin.purchaseComplete and purchase.coinPurchaseComplete, which carries only its stat.
 */
public class CoinPurchaseCompleteResponse extends JsonResponse {

	public CoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
	}
}
