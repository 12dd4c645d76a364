/*
 * Reads the "paymentId" string in parse(), which throws JSONException when it is absent;
 * getPaymentId() returns null until then.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of item.getPaymentId.
 */
public class ItemPaymentIdResponse extends JsonResponse {

	private String paymentId;

	public ItemPaymentIdResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		paymentId = json.getString("paymentId");
	}

	public String getPaymentId() {
		return paymentId;
	}
}
