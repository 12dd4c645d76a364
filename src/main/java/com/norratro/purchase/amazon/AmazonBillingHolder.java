/*
 * A static field shares the pending receipt between the Amazon billing classes.
 */
package com.norratro.purchase.amazon;

/**
 * Holds the Amazon purchase that is paid but not yet charged on the store server.
 */
public class AmazonBillingHolder {
	public static AmazonBillingState sState;
}
