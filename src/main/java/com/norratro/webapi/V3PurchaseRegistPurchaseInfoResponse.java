/*
 * Wraps a reply that carries only its stat, which callers check through isSuccess().
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of v3.purchase.registPurchaseInfo, which carries only its stat.
 */
public class V3PurchaseRegistPurchaseInfoResponse extends JsonResponse {

	public V3PurchaseRegistPurchaseInfoResponse(String body) throws JSONException {
		super(body);
	}
}
