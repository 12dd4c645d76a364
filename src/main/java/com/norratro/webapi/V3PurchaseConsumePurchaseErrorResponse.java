/*
 * Wraps a reply that carries only its stat; the inherited members report success and the error
 * code.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of v3.purchase.consumePurchaseError, which carries only its stat.
 */
public class V3PurchaseConsumePurchaseErrorResponse extends JsonResponse {

	public V3PurchaseConsumePurchaseErrorResponse(String body) throws JSONException {
		super(body);
	}
}
