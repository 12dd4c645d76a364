/*
 * Maps integer billing response codes to constants and back; only RESULT_OK counts as success.
 */
package com.norratro.purchase.googlev3;

/**
 * Response codes of Google Play in-app billing v3 (0 to 8), plus REMOTE_EXCEPTION for a lost
 * connection to the billing service.
 */
public enum InAppBillingV3ErrorCode {
	RESULT_OK(0),
	RESULT_USER_CANCELED(1),
	RESULT_SERVICE_UNAVAILABLE(2),
	RESULT_BILLING_UNAVAILABLE(3),
	RESULT_ITEM_UNAVAILABLE(4),
	RESULT_DEVELOPER_ERROR(5),
	RESULT_ERROR(6),
	RESULT_ITEM_ALREADY_OWNED(7),
	RESULT_ITEM_NOT_OWNED(8),
	REMOTE_EXCEPTION(-1001);

	private final int code;

	private InAppBillingV3ErrorCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public boolean isSuccess() {
		return this == RESULT_OK;
	}

	/** The constant of a code; an unknown code gives RESULT_ERROR. */
	public static InAppBillingV3ErrorCode fromCode(int code) {
		// Linear scan of values(). For example, fromCode(7) gives RESULT_ITEM_ALREADY_OWNED, while
		// fromCode(9) or fromCode(-1) matches nothing and falls back to RESULT_ERROR, never null.
		for (InAppBillingV3ErrorCode value : values()) {
			if (value.code == code) {
				return value;
			}
		}
		return RESULT_ERROR;
	}
}
