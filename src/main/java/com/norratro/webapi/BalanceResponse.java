/*
 * parse reads the required "balance" field as a string. A reply without it makes getString throw
 * JSONException.
 */
package com.norratro.webapi;

import org.json.JSONException;

/**
 * Reply of user.getCoinBalance. The balance is text as the server formats it, such as "1,200".
 */
public class BalanceResponse extends JsonResponse {

	private String balance;

	public BalanceResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		balance = json.getString("balance");
	}

	public String getBalance() {
		return balance;
	}
}
