/*
 * Builds the JSON developer payload from a GgeePurchase, or parses one back, and keeps both the
 * string and its fields. The building constructor reads the purchase's access token, item code,
 * payment id, settlement type, social flag and coin id. The parsing constructor checks the "v"
 * marker when v3 is set, so a caller can tell V3 payloads from older ones by catching the
 * exception.
 */
package com.norratro.purchase.googlev3;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The developer payload of a Google Play purchase: a JSON object with the access token, item
 * code, payment id, settlement type and social flag of the purchase. A V3 payload also has
 * "v":3, which tells it from the payloads of the older V1 flow.
 */
final class DeveloperPayload {

	private final String payload;
	private final String accessToken;
	private final String itemCode;
	private final String paymentId;
	private final String settlementType;
	private final boolean social;

	/**
	 * Builds the payload of a purchase. The same purchase data always gives the same payload, so
	 * it can be built again to check the payload that Google Play returns.
	 */
	DeveloperPayload(GgeePurchase purchase, boolean v3) {
		accessToken = purchase.getAccessToken();
		itemCode = purchase.getItemCode();
		paymentId = purchase.getPaymentId();
		settlementType = purchase.getSettlementType();
		social = purchase.isSocial();
		JSONObject json = new JSONObject();
		try {
			// The marker makes a later parse with v3 set find optInt("v") == 3; a payload built
			// without it parses only with v3 false.
			if (v3) {
				json.put("v", 3);
			}
			json.put("accessToken", accessToken);
			json.put("itemCode", itemCode);
			json.put("paymentId", paymentId);
			json.put("settlementType", settlementType);
			json.put("social", social);
			// coinId is written into the JSON, but it is neither kept as a field nor read back by
			// the parsing constructor.
			json.put("coinId", purchase.getCoinId());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		payload = json.toString();
	}

	/**
	 * Reads a payload.
	 * 
	 * @throws NullPointerException when payload is null or unreadable, or, with v3 set, when it is
	 *             not a V3 payload
	 */
	DeveloperPayload(String payload, boolean v3) {
		JSONObject json = null;
		try {
			json = new JSONObject(payload);
		} catch (Exception e) {
			// json stays null
		}
		// optInt gives 0 when "v" is absent, so a V1 payload fails the v3 check. With v3 false,
		// any JSON object is accepted.
		if (json == null || (v3 && json.optInt("v") != 3)) {
			throw new NullPointerException("not a developer payload" + (v3 ? " (v3)" : ""));
		}
		this.payload = payload;
		accessToken = json.optString("accessToken", null);
		itemCode = json.optString("itemCode", null);
		paymentId = json.optString("paymentId", null);
		settlementType = json.optString("settlementType", null);
		social = json.optBoolean("social");
	}

	String getPayload() {
		return payload;
	}

	String getAccessToken() {
		return accessToken;
	}

	String getItemCode() {
		return itemCode;
	}

	String getPaymentId() {
		return paymentId;
	}

	String getSettlementType() {
		return settlementType;
	}

	boolean isSocial() {
		return social;
	}

	@Override
	public String toString() {
		return "DeveloperPayload [itemCode=" + itemCode + ", paymentId=" + paymentId + ", settlementType="
				+ settlementType + ", social=" + social + "]";
	}
}
