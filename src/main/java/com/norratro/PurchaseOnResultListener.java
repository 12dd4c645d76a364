package com.norratro;

/**
 * Receives the result of a purchase screen started through GgeeSdk.
 */
public interface PurchaseOnResultListener {

    /**
     * @param purchase the Purchase that started the screen
     * @param result 0 on success, a negative code otherwise (-9 when cancelled)
     * @param itemCode the item bought, or "" when none
     * @param paymentId the payment id of the purchase, or "" when none
     */
    public void onResult(Purchase purchase, int result, String itemCode, String paymentId);
}
