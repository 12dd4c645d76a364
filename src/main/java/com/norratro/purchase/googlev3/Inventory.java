/*
 * Collects purchase records in insertion order; getAllPurchases returns the live list, so changes
 * made through it change the inventory.
 */
package com.norratro.purchase.googlev3;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that Google Play holds for the app (bought and not yet consumed).
 */
final class Inventory {

	private final List<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();

	void addPurchase(PurchaseInfo purchase) {
		purchases.add(purchase);
	}

	List<PurchaseInfo> getAllPurchases() {
		return purchases;
	}
}
