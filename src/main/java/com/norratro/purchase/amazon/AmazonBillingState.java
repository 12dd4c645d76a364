/*
 * A serializable record of one Amazon purchase, which AmazonBillingManager fills through the
 * package-private fields and writes with Java serialization.
 */
package com.norratro.purchase.amazon;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * An Amazon purchase receipt with what is needed to charge it on the store server. It is saved to
 * the file AIA.bin until the server has charged it.
 */
public class AmazonBillingState implements Serializable {

	/**
	 * Kept fixed so that saved files can be read back as long as the class stays compatible.
	 */
	private static final long serialVersionUID = 1L;

	String accessToken;
	String appId;
	int coinId;
	String settlementType;
	String itemCode;
	String itemCoinQuantity;
	String paymentId;
	String sessionKey;
	boolean chargeCoinOnly;
	boolean social;
	String sku;
	String receiptId;
	String userId;

	/** The receipt as the settlementResult of the store API. */
	String getSettlementResult() {
		// Builds a JSON object with receiptId, userId and sku; in org.json, putting a null value
		// removes the key, so a missing receipt id is simply absent.
		JSONObject json = new JSONObject();
		try {
			json.put("receiptId", receiptId).put("userId", userId).put("sku", sku);
		} catch (JSONException e) {
			// the keys are fixed and not null
		}
		return json.toString();
	}

	@Override
	public String toString() {
		// Tokens, user id and session key are left out of the text.
		return "AmazonBillingState [coinId=" + coinId + ", settlementType=" + settlementType + ", itemCode=" + itemCode
				+ ", paymentId=" + paymentId + ", chargeCoinOnly=" + chargeCoinOnly + ", social=" + social
				+ ", sku=" + sku + ", receiptId=" + receiptId + "]";
	}
}
