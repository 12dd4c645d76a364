/*
 * Copies the fields of one JSON item at construction and never changes them afterwards.
 */
package com.norratro.webapi;

import org.json.JSONObject;

/**
 * One item of the store: itemCode, itemId, name, detail, coinPrice and imageUrl.
 */
public class PurchaseItem {

	private final String itemCode;
	private final int itemId;
	private final String name;
	private final String detail;
	private final String coinPrice;
	private final String imageUrl;

	public PurchaseItem(JSONObject item) {
		// A missing string field becomes "" through optString rather than null.
		this.itemCode = item.optString("itemCode");
		// itemId falls back to -1 when it is absent or cannot be read as a number, e.g.
		// {"itemId":"abc"} gives -1.
		this.itemId = item.optInt("itemId", -1);
		this.name = item.optString("name");
		this.detail = item.optString("detail");
		// coinPrice is kept as text, exactly as received, not converted to a number.
		this.coinPrice = item.optString("coinPrice");
		this.imageUrl = item.optString("imageUrl");
	}

	public String getItemCode() {
		return itemCode;
	}

	public int getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public String getDetail() {
		return detail;
	}

	public String getCoinPrice() {
		return coinPrice;
	}

	public String getImageUrl() {
		return imageUrl;
	}
}
