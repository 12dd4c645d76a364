/*
 * Adds nothing to XmlResponse: parse() fills the value map, but no getter here reads it.
 */
package com.norratro.webapi;

/**
 * Reply of item.getItemPaymentHistory. Callers use the raw body; parse() only checks that it is
 * well-formed XML.
 */
public class ItemPaymentHistoryXmlResponse extends XmlResponse {

	public ItemPaymentHistoryXmlResponse(String body) {
		super(body);
	}
}
