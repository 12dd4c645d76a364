/*
 * Keeps the "options" array as raw JSON in parse(), so callers read type and name from each
 * element themselves; getOptions() is null before parse().
 */
package com.norratro.webapi;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Reply of purchase.getOptions: options[] of type (the settlement type) and name.
 */
public class PurchaseOptionsResponse extends JsonResponse {

	private JSONArray options;

	public PurchaseOptionsResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		options = json.getJSONArray("options");
	}

	public JSONArray getOptions() {
		return options;
	}
}
