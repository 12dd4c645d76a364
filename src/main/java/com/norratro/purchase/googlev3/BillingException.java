/*
 * An exception that carries a BillingResult; the result's text becomes the exception message.
 */
package com.norratro.purchase.googlev3;

/**
 * A failed call to the billing service.
 */
public class BillingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final BillingResult result;

	public BillingException(BillingResult result) {
		super(result.toString());
		this.result = result;
	}

	public BillingResult getResult() {
		return result;
	}
}
