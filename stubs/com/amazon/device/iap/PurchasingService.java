/*
 * Stand-in for the Amazon In-App Purchasing API (com.amazon.device.iap): PurchasingService with
 * only the calls the app makes. Nothing is ever paid here: a purchase answers FAILED, unless a
 * test's own call to setPurchaseResult makes the next purchase SUCCESSFUL with that receipt id
 * and user id, or setPurchaseStatus sets another status. As in the real API, the response
 * arrives on the main thread after purchase() has returned.
 */
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.LinkedHashMap;
import java.util.Map;

public final class PurchasingService {

    private static PurchasingListener listener;
    private static PurchaseResponse.RequestStatus nextStatus;
    private static String nextReceiptId;
    private static String nextUserId;
    private static final Map<String, FulfillmentResult> fulfillments = new LinkedHashMap<String, FulfillmentResult>();

    private PurchasingService() {
    }

    /**
     * Ignores the context in this stub; the Amazon API uses it to reach the Appstore.
     */
    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Shows no purchase screen, unlike the Amazon API, which opens the Appstore purchase dialog.
     */
    public static synchronized RequestId purchase(final String sku) {
        final RequestId requestId = new RequestId();
        final PurchaseResponse response;
        if (nextStatus == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            response = new PurchaseResponse(requestId, nextStatus, new Receipt(nextReceiptId, sku),
                    new UserData(nextUserId));
        } else {
            response = new PurchaseResponse(requestId,
                    nextStatus == null ? PurchaseResponse.RequestStatus.FAILED : nextStatus, null, null);
        }
        nextStatus = null;
        final PurchasingListener target = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onPurchaseResponse(response);
                }
            }
        });
        return requestId;
    }

    /**
     * Only records the result for getFulfillment in this stub, unlike the Amazon API, which
     * reports it to the Appstore.
     */
    public static synchronized void notifyFulfillment(String receiptId, FulfillmentResult result) {
        fulfillments.put(receiptId, result);
    }

    /** Test hook: the next purchase succeeds with this receipt. */
    public static synchronized void setPurchaseResult(String receiptId, String userId) {
        nextStatus = PurchaseResponse.RequestStatus.SUCCESSFUL;
        nextReceiptId = receiptId;
        nextUserId = userId;
    }

    /** Test hook: the next purchase answers this status (without a receipt unless SUCCESSFUL). */
    public static synchronized void setPurchaseStatus(PurchaseResponse.RequestStatus status) {
        nextStatus = status;
    }

    /** Test hook: what the app reported for a receipt, or null. */
    public static synchronized FulfillmentResult getFulfillment(String receiptId) {
        return fulfillments.get(receiptId);
    }
}
