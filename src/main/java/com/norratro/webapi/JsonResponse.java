/*
 * Parses the body once in the constructor and keeps the JSONObject for subclasses. Subclasses read
 * their own fields in parse() and may narrow isSuccess().
 */
package com.norratro.webapi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the JSON replies of the store API. A reply is {"stat":"ok",...} on success and
 * {"stat":"ng","error":"P1xx"} on failure; subclasses read their fields in parse().
 */
public abstract class JsonResponse {

	/** The whole reply. */
	protected final JSONObject json;

	/**
	 * コンストラクタ
	 * @param body レスポンスボディ
	 * @throws JSONException the body is not a JSON object
	 */
	public JsonResponse(String body) throws JSONException {
		this.json = new JSONObject(body);
	}

	public boolean isSuccess() {
		// optString gives "" for a missing stat, so a reply without one counts as failed.
		return "ok".equals(json.optString("stat"));
	}

	/**
	 * The error code of a failed reply, such as "P113".
	 */
	public String getErrorCode() throws JSONException {
		// Throws JSONException when the reply has no "error", whereas getErrorMessage() returns ""
		// in that case.
		return json.getString("error");
	}

	/**
	 * The same code as getErrorCode(), or "" when the reply has none.
	 */
	public String getErrorMessage() {
		return json.optString("error");
	}

	/**
	 * Reads the fields of a successful reply.
	 */
	public void parse() throws JSONException {
	}
}
