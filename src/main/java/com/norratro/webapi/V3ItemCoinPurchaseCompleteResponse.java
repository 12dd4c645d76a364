/*
 * Narrows success to replies whose stat is ok and whose coinId equals the one the caller passed to
 * the constructor.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of v3.purchase.itemCoinPurchaseComplete. The purchase is complete only when the server
 * echoes the coinId that was sent.
 */
public class V3ItemCoinPurchaseCompleteResponse extends JsonResponse {

	private final String coinId;

	public V3ItemCoinPurchaseCompleteResponse(String body, String coinId) throws JSONException {
		super(body);
		this.coinId = coinId;
	}

	@Override
	public boolean isSuccess() {
		// The coinId passed in is compared with equals, so a null coinId never matches and such a
		// reply always counts as failed.
		return super.isSuccess() && json.optString("coinId").equals(coinId);
	}

	/**
	 * The item part of the reply as JSON text, or "" when there is none.
	 */
	public String getItemInfo() {
		return json.optString("itemInfo");
	}
}
