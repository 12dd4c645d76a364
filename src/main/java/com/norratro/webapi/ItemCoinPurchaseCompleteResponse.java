/*
 * Wraps a reply that carries only its stat: nothing overrides parse(), so callers read the result
 * through the inherited isSuccess().
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of purchase.itemCoinPurchaseComplete, which carries only its stat.
 */
public class ItemCoinPurchaseCompleteResponse extends JsonResponse {

	public ItemCoinPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
	}
}
