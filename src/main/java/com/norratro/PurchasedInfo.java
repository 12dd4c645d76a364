/*
 * Immutable pair of an item code and its order date, both final and set once; the date stays
 * unparsed text.
 */
package com.norratro;

/**
 * The item code and order date of a purchased payment id.
 */
public final class PurchasedInfo {

    private final String mItemCode;

    private final String mPurchasedDate;

    public PurchasedInfo(final String itemCode, final String purchasedDate) {
        mItemCode = itemCode;
        mPurchasedDate = purchasedDate;
    }

    public String getItemCode() {
        return mItemCode;
    }

    public String getPurchasedDate() {
        return mPurchasedDate;
    }
}
