/*
 * Keeps every AmazonTicket setting but reports region 12 instead of 11.
 */
package com.norratro.service.market;

public class AmazonTicketAlt extends AmazonTicket {

	public AmazonTicketAlt() {
	}

	@Override
	public int getRegion() {
		return 12;
	}

}
