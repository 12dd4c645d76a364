/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): the listener that
 * receives purchase responses, with only the callback the app uses.
 */
package com.amazon.device.iap;

import com.amazon.device.iap.model.PurchaseResponse;

public interface PurchasingListener {
    void onPurchaseResponse(PurchaseResponse response);
}
