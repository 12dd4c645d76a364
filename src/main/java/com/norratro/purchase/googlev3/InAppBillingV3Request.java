/*
 * Tags each BillingResult with the billing call it came from.
 */
package com.norratro.purchase.googlev3;

/**
 * The billing service calls a BillingResult can come from.
 */
public enum InAppBillingV3Request {
	SETUP,
	PURCHASE,
	QUERY_INVENTORY,
	CONSUME_PURCHASE,
}
