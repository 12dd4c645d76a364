/*
 * Wraps a reply that carries only its stat; success is read through the inherited isSuccess(),
 * since parse() is not overridden.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of purchase.itemPurchaseComplete, which carries only its stat.
 */
public class ItemPurchaseCompleteResponse extends JsonResponse {

	public ItemPurchaseCompleteResponse(String body) throws JSONException {
		super(body);
	}
}
