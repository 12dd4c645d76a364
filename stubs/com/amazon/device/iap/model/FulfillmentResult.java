/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap.model): what the app did
 * with a purchased receipt.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
