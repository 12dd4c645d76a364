/*
 * Stand-in for the Google Play in-app billing v3 service of the Play Store app. Nothing is ever
 * paid here: a purchase ends as cancelled by the user and no item is owned, unless a test's own
 * call sets a result with setPurchaseResult (the purchase JSON). The stand-in signs the purchase
 * data it returns with its own key (SHA1withRSA), whose public half is ggee_config's
 * ApplicationKey; the app verifies the signature itself.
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

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class InAppBillingService extends Service {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int BILLING_UNAVAILABLE = 3;
    private static final int ERROR = 6;
    private static final int ITEM_NOT_OWNED = 8;

    /** The private half (PKCS#8, Base64) of the key pair made for this stand-in. */
    private static final String SIGNING_KEY = "MIIEvgIBADANBgkqhkiG9w0BAQEFAASCBKgwggSkAgEAAoIBAQDI25NTngak4xGMQepUp6GwvmC09hsuPik570mtQOjV97H/VG4dDjXsYc5RhfTQm1oaUwLHQvYJoYoinW3JQgidWTp9B1PPGobAoaTbpV/0yhgsbVCPwhU9/gyJ6m6XdtFv2CwaYYYWuTIAvE28hRRNMaEfuFrMpBjOVMp7UTr/qBwFSiUY8AwYR4J7mfIgnmkIPDPIXcxf0NMNjmEif564Gc4KLkncBO9r6ufMxKUQlNLuRWKhPs66FKXrg8sTAZUhEzZr8QOiRevi6/7SFbYt9GCzoyVdVPBYXsPf45mP273ZjipGg2PRMLWZFTSPRjpBGGz2hRPHGZbgQXyuTbmfUdCHIBVXfrFTDhdhpHoEDHeUyj/XDFBkGCeniBKVQS2UKEH9wGSsHNEgol1jD59YOZ7RgYBVGyqOUvPWMM1BXjT7J1Ftd+DwWitPdaLEB2lAauRwjFaUhK/s/H2iBiQVMaZhvU05/5z/us7zGrl5qFTbY+0FvY107BEpBHsIKDm9z3uRSdU1kNeep3S+4eRDj/dXFFT1TJktik2hDFiHNATQ+2vkabVe4I9HOhJr1UlwvcXD0RR34mky4kmS7MZRcFzrp4HU72v+9CkFF9C8hrW72pmeZsgnu8X8JglQ/FFGPqPKiH1pB1JL5asZm76wzQcwGU5Zxn612aOwGSVqK8jAx788QReoQGQAdMJeIKytthMJtxKgdJbk7vBicCnthMGO6KOiy69sSzRVMPbu+1I+avOAdPU9OndtCOMIJ/1VIL5BT/vnH3+VXjdyPXx6X1PWKf1BFelitSIi8iM1bqnl2TU24N25iHnDUtGLV3faODXszaKYSk+9oQjn/VLQxsaAagaoUCRXHnXepkOZzWCjIjU7wvz8VdKjprYp6DqtOc6FVbWmZ1VJ6LftbW6z+9M4dtrl1tuVyGwyZ62wIFgcUEcJQm46x+0idzh/L9Hcf/aIiYsfjMZr4QvGaKqArg97ZdHGcZKNqOVnB+J0VqKrRfoxobfOEh0i3f0vbRe1+dWbuYqF1vHoMjEBu5vBIDUTxFU8wKbCjEvrn/RLP/d4rKUi6e4ho+iU+WW7Zu/SRAVs79O//2PMBTnnkWum3j+KXqyWgkxN7mUY68GEMstBOLOzmgC+CL42D+5IewXQgozVepEjb2mbCbfeqWd3MVbJd8oavUXEgclouNdHrrfJAcp6jOVmfhquLV3azfabhrIuHeYLFQnZAaiKcejPKhaP0pLId5PxNwd0k0LAX9Ipu/tvOEau+T328ORva6zRQcLT52+cCJPhEzvRO67ecKqSm3xTKA5nER0C3Ct5we212Gc/+JEJL2CPzVFBf4uNAAGCcTidzNONldlJbq7kvfgD0tgZc7RMrrYvDDe0vwU++lPqqi2RItAZBJKFYMbYNOlklT4LHm099qr5qZI9/VhS3AfOwH+YGrxTCuw/3+LgcK7argYivfBiRi5mAYIErEqnasFLG4I5XvU5ryCVvFMh2n1+3JdPsDCJjFxdjCpp3PCOM34qMzkvK7+MvF7LOuFYUxfypCECb9Td7gjIFiinGwVAb9uhgUKH";

    /** Purchase JSON → signature of the purchases owned and not consumed, by purchase token. */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static String nextPurchase;

    /**
     * The next purchase succeeds with this purchase JSON. Its developerPayload and productId are
     * taken from the purchase request.
     */
    public static synchronized void setPurchaseResult(String purchaseJson) {
        nextPurchase = purchaseJson;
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
        String[] purchase = { nextPurchase, sign(nextPurchase) };
        owned.put(token(nextPurchase), purchase);
        data.putExtra("RESPONSE_CODE", OK);
        data.putExtra("INAPP_PURCHASE_DATA", purchase[0]);
        data.putExtra("INAPP_DATA_SIGNATURE", purchase[1]);
        nextPurchase = null;
        return data;
    }

    private static String sign(String data) {
        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
                    new PKCS8EncodedKeySpec(Base64.getDecoder().decode(SIGNING_KEY))));
            signature.update(data.getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(signature.sign());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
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
            // Only the type "inapp" gets OK here, whatever the package; the Play service also
            // answers OK for "subs" where subscriptions are supported.
            return (apiVersion >= 3 && "inapp".equals(type)) ? OK : BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle bundle = new Bundle();
            // An item that is already owned and not consumed still gets OK here, while the Play
            // service answers ITEM_ALREADY_OWNED (7).
            if (sku == null || sku.length() == 0 || !"inapp".equals(type)) {
                bundle.putInt("RESPONSE_CODE", ERROR);
                return bundle;
            }
            synchronized (InAppBillingService.class) {
                if (nextPurchase != null) {
                    try {
                        JSONObject json = new JSONObject(nextPurchase);
                        json.put("productId", sku);
                        json.put("developerPayload", developerPayload);
                        nextPurchase = json.toString();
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
            // Type, package and continuation token are ignored: every owned purchase comes in one
            // answer, with no INAPP_PURCHASE_ITEM_LIST of skus and no INAPP_CONTINUATION_TOKEN,
            // which the Play service adds.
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
