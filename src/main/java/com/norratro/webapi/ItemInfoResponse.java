/*
 * Turns the reply's "item" object into a PurchaseItem in parse(), which throws JSONException when
 * it is missing; getItem() returns null until parse() has run.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of item.getInfo.
 */
public class ItemInfoResponse extends JsonResponse {

	private PurchaseItem item;

	public ItemInfoResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		item = new PurchaseItem(json.getJSONObject("item"));
	}

	public PurchaseItem getItem() {
		return item;
	}
}
