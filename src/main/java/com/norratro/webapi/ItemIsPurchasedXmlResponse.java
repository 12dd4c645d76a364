/*
 * Reads three tag values from the XML body, which parse() must have filled first, or every getter
 * sees null.
 */
package com.norratro.webapi;

/**
 * Reply of item.isPurchased: isPurchased, itemCode and orderDate.
 */
public class ItemIsPurchasedXmlResponse extends XmlResponse {

	public ItemIsPurchasedXmlResponse(String body) {
		super(body);
	}

	public boolean isPurchased() {
		// Accepts "true" in any letter case or "1"; a missing tag gives null, which matches
		// neither, so it returns false.
		return "true".equalsIgnoreCase(getValue("isPurchased")) || "1".equals(getValue("isPurchased"));
	}

	public String getItemCode() {
		return getValue("itemCode");
	}

	public String getOrderDate() {
		return getValue("orderDate");
	}
}
