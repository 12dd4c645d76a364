/*
 * Amazon purchase screen for the social flow. It reads the coin ID, payment ID, settlement type
 * and app ID from the launching Intent, then starts the Amazon billing manager in social mode by
 * posting message 1 to the inherited handler. A flag carried in the saved instance state lets only
 * a freshly created instance start billing. An instance rebuilt from saved state reports a skipped
 * purchase and finishes with RESULT_CANCELED.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.norratro.GgeeSdk;
import com.norratro.purchase.amazon.AmazonBillingManager;
import com.norratro.utils.android.RuntimeLog;

/**
 * 決済のActivityです。
 * 
 */
public class SocialAmazonPurchaseActivity extends AmazonPurchaseActivity {
    /** 1回目のrunPurchaseであることを判定するための値を格納するキー */
    private final static String BUNDLE_KEY_IS_FIRST = "keyIsFirst";

    /** 決済タイプ */
    private String settlementType;
    /** アプリID */
    private String appId;
    /** このActivityのrunPurchaseが1回目か否か */
    private boolean isFirst = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        RuntimeLog.d("onCreate()");
        // The flag is restored before super.onCreate, so it is already in place while the
        // superclass's onCreate runs. With no saved state the field keeps its initial true.
        if(null != savedInstanceState) {
            // isFirstの復元
            isFirst = savedInstanceState.getBoolean(BUNDLE_KEY_IS_FIRST, true);
        }
        super.onCreate(savedInstanceState);
        
        // The layout is looked up by name through GgeeSdk rather than through a generated resource
        // constant.
        setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait_no_frame"));
    }

    @Override
    protected boolean extractData(Intent intent) {
        boolean isExtracted = false;
        // データ抽出
        int coinId = intent.getIntExtra("coinId", -1);
        RuntimeLog.d("extractData() coinId:" + coinId);
        if (-1 == coinId) {
            return isExtracted;
        } else {
            mCoinId = coinId;
        }

        String paymentId = intent.getStringExtra("paymentId");
        RuntimeLog.d("extractData() paymentId:" + paymentId);
        if (null == paymentId || paymentId.length() == 0) {
            return isExtracted;
        } else {
            setPaymentId(paymentId);
        }

        String settlementType = intent.getStringExtra("settlementType");
        RuntimeLog.d("extractData() settlementType:" + settlementType);
        if (null == settlementType || settlementType.length() == 0) {
            return isExtracted;
        } else {
            this.settlementType = settlementType;
        }

        // Unlike the other three values, appId is not logged.
        String appId = intent.getStringExtra("appId");
        if (null == appId || appId.length() == 0) {
            return isExtracted;
        } else {
            this.appId = appId;
        }

        mRequestIntent = intent;

        isExtracted = true;
        return isExtracted;
    }

    @Override
    protected void runPurchase() {
        RuntimeLog.d("runPurchase() mIsFirst:" + isFirst);
        if (isFirst) {
            // 決済実行
            mBillingManager = AmazonBillingManager.getInstance();
            // initialize runs first, and both mode setters run before the start message is posted,
            // so the manager is fully configured by the time message 1 is handled.
            mBillingManager.initialize();
            mBillingManager.setSocialMode(true);
            mBillingManager.setUseAmazon(true);
            // 起動
            Message message = mHandler.obtainMessage(1, null);
            mHandler.sendMessage(message);
        } else {
            RuntimeLog.d("runPurchase() NOT RUN.");
            // isFirst is never cleared in this method. Only onSaveInstanceState writes false, so
            // this branch is reached only by an instance created from saved state.
            onPurchaseSkipped();
            //同一Activityで同時起動してしまった場合の処理
            finishWithResultCode(RESULT_CANCELED);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        RuntimeLog.d("onSaveInstanceState() BUNDLE_KEY_IS_FIRST SET false");
        // Always stores false after the superclass has saved its own state, so any instance
        // rebuilt from this bundle skips the billing start in runPurchase.
        outState.putBoolean(BUNDLE_KEY_IS_FIRST, false);
    }
}
