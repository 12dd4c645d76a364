/*
 * Turns one purchase record, given as a type, a JSON string and a signature, into plain fields,
 * keeping the raw JSON and signature unchanged so they can be verified later. The constructor is
 * the only place the fields are filled, and the getters only read them. A separate consume result
 * starts at RESULT_OK and is replaced only through setConsumeResult.
 */
package com.norratro.purchase.googlev3;

import org.json.JSONException;
import org.json.JSONObject;

final class PurchaseInfo {
    // 消費結果
    InAppBillingV3ErrorCode consumeResult = InAppBillingV3ErrorCode.RESULT_OK;

    //型
    String type;
    //注文ID
    String orderId;
    //パッケージ名
    String packageName;
    //アイテムID
    String productId;
    //購入日
    long purchaseTime;
    //商品の購入状態
    int purchaseState;
    //購入した情報を示すJson文字列
    String json;
    //署名
    String signature;
    //購入トークン
    String purchaseToken;
    // アプリ固有の値
    String developerPayload;

    PurchaseInfo(String purchaseType,String purchaseData,String purchaseSignature)
    throws JSONException {
        BillingLog.params("Purchase",purchaseType,purchaseData,purchaseSignature);
        this.type   = purchaseType;
        this.json   = purchaseData;
        JSONObject jobj;
        // Invalid JSON makes this throw JSONException out of the constructor, so no partly filled
        // object is ever returned.
        jobj = new JSONObject(this.json);

        // The opt readers never throw for missing keys: absent strings become "", and an absent
        // purchaseTime or purchaseState becomes 0.
        this.orderId        = jobj.optString("orderId");
        this.packageName    = jobj.optString("packageName");
        this.productId      = jobj.optString("productId");
        this.purchaseTime   = jobj.optLong("purchaseTime");
        this.purchaseState  = jobj.optInt("purchaseState");
        this.developerPayload = jobj.optString("developerPayload");
        // "token" が無ければ "purchaseToken" を使う
        String token        = jobj.optString("token", jobj.optString("purchaseToken"));
        this.purchaseToken  = token;

        this.signature      = purchaseSignature;
    }
    //消費結果を設定
    void setConsumeResult(InAppBillingV3ErrorCode errorCode) {
        BillingLog.params("setConsumeResult", errorCode);
        // Overwrites any earlier result without checks, and a null code is stored as given.
        consumeResult = errorCode;
    }
    InAppBillingV3ErrorCode getConsumeResult() {
        return consumeResult;
    }
    //型取得
    String getType() {
        return type;
    }
    //注文ID
    String getOrderId() {
        return orderId;
    }
    //アイテムID
    String getProductId() {
        return productId;
    }
    //購入日
    long getPurchaseTime() {
        return purchaseTime;
    }
    //ペイロード
    String getDeveloperPayload() {
        return developerPayload;
    }
    //トークン
    String getPurchaseToken() {
        return purchaseToken;
    }
    //署名されたjson
    String getJson() {
        return json;
    }
    //署名
    String getSignature() {
        return signature;
    }
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The result joins the type and the raw JSON, so type "x" with data "{}" gives
        // "PurchaseInfo(type:x):{}".
        sb.append("PurchaseInfo(type:").append(type).append("):").append(json);
        return sb.toString();
    }


}
