/*
 * Immutable record that pairs the billing request with its response code and a message; only
 * RESULT_OK counts as success.
 */
package com.norratro.purchase.googlev3;

/**
 * The outcome of one call to the billing service.
 */
public final class BillingResult {

	private final InAppBillingV3Request request;
	private final InAppBillingV3ErrorCode response;
	private final String message;

	public BillingResult(InAppBillingV3Request request, InAppBillingV3ErrorCode response, String message) {
		this.request = request;
		this.response = response;
		this.message = message;
	}

	public InAppBillingV3ErrorCode getResponse() {
		return response;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Defers to the response code, so a result built with a null response throws
	 * NullPointerException here.
	 */
	public boolean isSuccess() {
		return response.isSuccess();
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		return "BillingResult(" + request + ": " + response + " " + message + ")";
	}
}
