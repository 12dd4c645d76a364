/*
 * Builds one PurchaseItem for each element of the "items" array in parse() and hands them out as a
 * list.
 */
package com.norratro.webapi;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * Reply of item.getList.
 */
public class ItemListResponse extends JsonResponse {

	private final ArrayList<PurchaseItem> items = new ArrayList<PurchaseItem>();

	public ItemListResponse(String body) throws JSONException {
		super(body);
	}

	@Override
	public void parse() throws JSONException {
		// A missing "items" array or a non-object element throws JSONException; an empty array
		// leaves the list empty.
		JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			items.add(new PurchaseItem(array.getJSONObject(i)));
		}
	}

	/**
	 * Returns the live list rather than a copy; calling parse() twice appends the items a second
	 * time.
	 */
	public ArrayList<PurchaseItem> getItems() {
		return items;
	}
}
