/*
 * Wraps a reply that carries only its stat; callers use the inherited isSuccess() and error
 * getters.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of v3.purchase.coinPurchaseComplete, which carries only its stat.
 */
public class V3PurchaseCoinPurchaseCompleteResponse extends JsonResponse {

	public V3PurchaseCoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
	}
}
