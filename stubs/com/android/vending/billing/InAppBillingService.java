/*
 * Stand-in for the Google Play in-app billing v3 service of the Play Store app. Nothing is ever
 * paid here: a purchase ends as cancelled by the user and no item is owned, unless a test's own
 * call sets a result with setPurchaseResult (the purchase JSON and its signature, which the test
 * makes with its own key) or addOwnedPurchase. The app verifies the signature itself.
 * A test binds it with Robolectric, e.g. shadowOf(application)
 * .setComponentNameAndServiceForBindServiceForIntent(intent, name, Robolectric.setupService(InAppBillingService.class).onBind(intent)).
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    /** Purchase JSON → signature of the purchases owned and not consumed, by purchase token. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static String[] nextPurchase;

    /**
     * The next purchase succeeds with this purchase JSON and signature. Its developerPayload and
     * productId are taken from the purchase request.
     */
    public static synchronized void setPurchaseResult(String purchaseJson, String signature) {
        nextPurchase = new String[] { purchaseJson, signature };
    }

    /** An item bought earlier and not consumed (for recovery). */
    public static synchronized void addOwnedPurchase(String purchaseJson, String signature) {
        owned.put(token(purchaseJson), new String[] { purchaseJson, signature });
    }

    /** Forgets every result a test set. */
    public static synchronized void reset() {
        owned.clear();
        nextPurchase = null;
    }

    /**
     * The answer of the purchase screen to the request: RESULT_OK with the purchase data when a
     * result was set, RESULT_CANCELED otherwise. A test delivers it to the activity.
     */
    public static synchronized Intent takePurchaseResult() {
        Intent data = new Intent();
        if (nextPurchase == null) {
            data.putExtra("RESPONSE_CODE", USER_CANCELED);
            return data;
        }
        owned.put(token(nextPurchase[0]), nextPurchase);
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", nextPurchase[0]);
        data.putExtra("INAPP_DATA_SIGNATURE", nextPurchase[1]);
        nextPurchase = null;
        return data;
    }

    private static String token(String purchaseJson) {
        try {
            JSONObject json = new JSONObject(purchaseJson);
            return json.optString("purchaseToken", json.optString("token", json.optString("orderId")));
        } catch (Exception e) {
            return purchaseJson;
        }
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            if (sku == null || sku.length() == 0 || !"inapp".equals(type)) {
                bundle.putInt("RESPONSE_CODE", ERROR);
                return bundle;
            }
            synchronized (InAppBillingService.class) {
                if (nextPurchase != null) {
                    try {
                        JSONObject json = new JSONObject(nextPurchase[0]);
                        json.put("productId", sku);
                        json.put("developerPayload", developerPayload);
                        nextPurchase = new String[] { json.toString(), nextPurchase[1] };
                    } catch (Exception e) {
                        bundle.putInt("RESPONSE_CODE", ERROR);
                        return bundle;
                    }
                }
            }
            Intent intent = new Intent("com.android.vending.billing.PURCHASE");
            intent.putExtra("sku", sku);
            bundle.putInt("RESPONSE_CODE", OK);
            bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE));
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> data = new ArrayList<String>();
            ArrayList<String> signatures = new ArrayList<String>();
            synchronized (InAppBillingService.class) {
                for (String[] purchase : owned.values()) {
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", OK);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (InAppBillingService.class) {
                return (owned.remove(purchaseToken) != null) ? OK : ITEM_NOT_OWNED;
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
