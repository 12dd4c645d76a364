/*
 * An enum of purchase results with fixed numeric codes, which are sent as a message int.
 */
package com.norratro.purchase.amazon;

/**
 * Result of an Amazon purchase, sent as arg1 of message 8256 to AmazonPurchaseActivity.
 */
public enum AmazonPurchaseResponseCode {
	RESULT_OK(0),
	RESULT_SERVICE_UNAVAILABLE(2),
	RESULT_BILLING_UNAVAILABLE(3),
	RESULT_ITEM_UNAVAILABLE(4),
	RESULT_DEVELOPER_ERROR(5),
	RESULT_ERROR(6),
	RESULT_GGEE_WEB_API_ERROR(14);

	private final int code;

	private AmazonPurchaseResponseCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** The constant of a code; an unknown code gives RESULT_ERROR. */
	public static AmazonPurchaseResponseCode fromCode(int code) {
		// Searches the constants in order; for example, 4 gives RESULT_ITEM_UNAVAILABLE, and 1,
		// which no constant uses, gives RESULT_ERROR.
		for (AmazonPurchaseResponseCode value : values()) {
			if (value.code == code) {
				return value;
			}
		}
		return RESULT_ERROR;
	}
}
