/*
 * Reads "inAppKey" in parse(), which throws JSONException when it is missing; getInAppKey()
 * returns null until parse() has run.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of v3.purchase.getInAppKey. The in-app key is the product id (SKU) to buy.
 */
public class V3PurchaseInAppKeyResponse extends JsonResponse {

	private String inAppKey;

	public V3PurchaseInAppKeyResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		inAppKey = json.getString("inAppKey");
	}

	public String getInAppKey() {
		return inAppKey;
	}
}
