/*
 * Runs one Amazon in-app purchase. onCreate checks the Intent extras, then runPurchase either
 * makes a random "dummy" payment ID for coin-only charges or fetches one from the web API in
 * PaymentIdTask. Both paths post message 1 to mHandler, which starts the AmazonBillingManager flow
 * with that handler. The handler also handles message 8196 (tracking, then finishPurchase), 8256
 * (Amazon result errors) and 16385 (web API errors) by setting PurchaseErrorCode and showing a
 * dialog. Dialog requests that arrive while the activity is paused are held in mPendingDialogId
 * until onResume. The static helpers initialize the billing module and replay a held or file-saved
 * purchase state.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import com.norratro.GgeeSdk;
import com.norratro.purchase.amazon.AmazonBillingHolder;
import com.norratro.purchase.amazon.AmazonBillingManager;
import com.norratro.purchase.amazon.AmazonBillingState;
import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.ExtendedAsyncTask;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.ItemPaymentIdResponse;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiRequestBase;

import java.security.SecureRandom;

/**
 * Amazonにより課金処理を行うアクティビティ.
 */
public class AmazonPurchaseActivity extends PurchaseActivityBase {

    @Override
    public String getPath() {
        return "purchase/amazon";
    }

    /** Amazon課金サービスの準備状況 */
    public static boolean sAmazonReady = false;

    /** Amazon課金モジュール */
    protected AmazonBillingManager mBillingManager;

    /** コインId */
    protected int mCoinId;
    /** アイテムコード */
    protected String mItemCode;
    /** 決済手段 */
    protected String mSettlementType;
    /** コインのみチャージかどうか */
    protected boolean mIsChargeCoinOnly = false;

    /**
     * Raw quantity strings from the Intent, parsed only on success, where an unparsable value (-1)
     * is tracked as 0.
     */
    protected String mItemCoinQuantity;
    protected String mCoinQuantity;
    /**
     * Stays -1 when the "itemId" extra is absent.
     */
    protected int mItemId;

    /** 起動時に受け取ったIntent */
    protected Intent mRequestIntent;

    /** アクティビティのアクティブ状態 true:onResume()処理済み、false:onPause()処理済み */
    protected boolean mIsActive = false;

    /** アクティブでない時にダイアログ表示の要求があった場合、その情報をここに保持する */
    protected int mPendingDialogId = -1;

    @Override
    public void onCreate(final Bundle _savedInstanceState) {
        RuntimeLog.d("onCreate()");
        super.onCreate(_savedInstanceState);

        // The theme is applied before setContentView, because Android reads the theme when views
        // are inflated.
        if (ItemListActivity.sUseDialogStyle) {
            this.setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
        }
        
        // On a failed initialize, or when there is no calling activity, the activity finishes at
        // once. A bad extra instead sets an error code and shows dialog 1006 while staying open.
        if (!initialize(_savedInstanceState)) {
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            finish();
            return;
        }

        this.setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));
        ComponentName callingActivity = this.getCallingActivity();
        RuntimeLog.d("onCreate() getCallingActivity():" + callingActivity);
        if (null != callingActivity) {
            // Launched from ChargeCoinActivity counts as not direct. Any other caller counts as
            // direct, which also clears any earlier error code.
            this.setDirectStarted(!(ChargeCoinActivity.class.getName()).equals(callingActivity.getClassName()));
            RuntimeLog.d("onCreate() isDirectStarted():" + this.isDirectStarted());
            if (this.isDirectStarted()) {
                PurchaseErrorCode.resetErrorCode();
            }
            
            if (!this.extractData(this.getIntent())) {
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeInternal(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
                this.showDialog(1006);
                return;
            }

            //購入実行
            this.runPurchase();
        } else {
            RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
            this.finish();
            return;
        }
    }

    @Override
    public void onResume() {
        RuntimeLog.d("onResume()");
        super.onResume();

        //アクティブ状態にする
        this.mIsActive = true;
        
        RuntimeLog.v("onResume() mPendingDialogId:" + mPendingDialogId);
        // Only positive IDs count, and -1 marks that no dialog is pending.
        if (0 < this.mPendingDialogId) {
            showDialogIfActive(this.mPendingDialogId);
        }
    }

    @Override
    public void onRestart() {
        RuntimeLog.d("onRestart()");
        super.onRestart();
        // 結果を受け取る前に戻ってきた場合はエラーとして扱う
        PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchase(AmazonPurchaseResponseCode.RESULT_ERROR));
        showDialogIfActive(1206);
    }

    @Override
    public void onPause() {
        RuntimeLog.v("onPause()");

        super.onPause();

        //非アクティブ状態にする
        this.mIsActive = false;
    }
    
    @Override
    public void onDestroy() {
        RuntimeLog.d("onDestroy()");
        
        super.onDestroy();

        // mBillingManager is still null if the activity finished before runPurchase.
        if (null != this.mBillingManager) {
            this.mBillingManager.release();
        }
    }

    // 購入処理中はキー入力をすべて無視する
    @Override
    public boolean dispatchKeyEvent(final KeyEvent _event) {
        // Returning true consumes every key event, Back included, so the user cannot leave during
        // the purchase.
        return true;
    }

    /**
     * アクティビティの終了。
     * @param _resultCode 結果コード
     */
    @Override
    public void finishWithResultCode(final int _resultCode) {
        super.finishWithResultCode(_resultCode);
    }

    /**
     * アクティビティの終了。
     * @param _resultCode 結果コード
     * @param _i Intent (nullable)
     */
    @Override
    public void finishWithResult(final int _resultCode, final Intent _i) {
        super.finishWithResult(_resultCode, _i);
    }

    /**
     * 決済を行う。
     */
    protected void runPurchase() {
        RuntimeLog.d("runPurchase()");

        // prepare is called on every run, before the branch.
        this.mBillingManager = AmazonBillingManager.getInstance();
        mBillingManager.prepare();

        if (this.mIsChargeCoinOnly) {
            this.mBillingManager.setChargeCoinOnly(true);

            // Coin-only charges need no server payment ID. A random long is used instead, so a
            // value of -42 gives "dummy-42".
            Long dummyPaymentId = new SecureRandom().nextLong();

            RuntimeLog.d("runPurchase() dummyPaymentId:" + dummyPaymentId);

            setPaymentId("dummy" + Long.toString(dummyPaymentId));
            
            // Posts message 1 at once, the same message PaymentIdTask posts after a successful
            // fetch.
            this.mHandler.sendMessage(this.mHandler.obtainMessage(1, null));
        } else {
            // 決済IDの取得
            new PaymentIdTask().executeEX(new Void[0]);
        }
    }

    /**
     * do/while(false) lets each failed check break straight to returning false. Direct starts also
     * need an access token and a service ID. coinId, settlementType and appId are always required,
     * and itemCode is required unless the coin-only flag is set. The quantities and itemId are
     * optional.
     */
    protected boolean extractData(final Intent _i) {
        boolean ret = false;

        do {
            if (this.isDirectStarted()) {
                //アクセストークンを設定
                setAccessToken(_i.getStringExtra("accessToken"));
    
                //サービスIDの取得
                setServiceId(_i.getIntExtra("serviceId", -1));
    
                if ((null == this.getAccessToken()) || (0 == this.getAccessToken().length()) ||
                        (-1 == this.getServiceId())) {
                    RuntimeLog.e("extractData() Some extracted data is empty.");
                    break;
                }
            }

            int coinId = _i.getIntExtra("coinId", -1);
            if (-1 == coinId) {
                break;
            }
            this.mCoinId = coinId;

            // trueならコインのみチャージ
            this.mIsChargeCoinOnly = _i.getBooleanExtra("isChaegeCoinOnly", false);

            // コインのみチャージ以外ならアイテムコードを設定する
            if (!this.mIsChargeCoinOnly) {
                String itemCode = _i.getStringExtra("itemCode");
                if ((null == itemCode) || (0 == itemCode.length())) {
                    break;
                }
                this.mItemCode = itemCode;
            }

            //決済手段を設定
            String settlementType = _i.getStringExtra("settlementType");
            if ((null == settlementType) || (0 == settlementType.length())) {
                break;
            }
            this.mSettlementType = settlementType;
            //アプリIDを設定
            this.setAppId(_i.getStringExtra("appId"));

            if ((null == this.getAppId()) || (0 == this.getAppId().length())) {
                RuntimeLog.e("Extracted app id is empty.");
                break;
            }

            // 決済に必要なデータ
            this.mItemCoinQuantity = _i.getStringExtra("itemCoinQuantity");
            this.mCoinQuantity = _i.getStringExtra("coinQuantity");
            this.mItemId = _i.getIntExtra("itemId", -1);

            // Stored only after every check passes, since startPurchaseFlow passes it to the
            // billing manager.
            this.mRequestIntent = _i;

            RuntimeLog.d("extractData() mCoinId:" + this.mCoinId + " mSettlementType:" + this.mSettlementType + " mItemCode:" + this.mItemCode + " mIsChargeCoinOnly:" + this.mIsChargeCoinOnly + " mItemCoinQuantity:" + this.mItemCoinQuantity + " mCoinQuantity:" + this.mCoinQuantity + " mItemId:" + this.mItemId);

            ret = true;
        } while (false);

        return ret;
    }

    /**
     * Amazon課金の処理を開始.
     */
    private void startPurchaseFlow() {
        // Uses the application context, and results come back as messages on mHandler.
        mBillingManager.startPurchase(getApplicationContext(), this.mHandler, this.mRequestIntent, this.getPaymentId());
    }

    /**
     * 決済IDを取得するタスク.
     */
    private class PaymentIdTask extends ExtendedAsyncTask {

        /**
         * doInBackground.
         * @param _params Object[] (nullable)
         * @return Object
         */
        @Override
        protected Object doInBackground(final Object... _params) {
            return fetchPaymentId((Void[]) _params);
        }

        /**
         * onPostExecute.
         * @param _result Object (nullable)
         */
        @Override
        protected void onPostExecute(final Object _result) {
            onPaymentIdResult((WebApiImpl.JsonResult) _result);
        }

        /**
         * 決済IDを取得
         * @param _keys Void[] (nullable)
         * @return WebApiImpl.JsonResult
         */
        protected WebApiImpl.JsonResult fetchPaymentId(final Void... _keys) {
            AmazonPurchaseActivity.this.getDeviceId();

            WebApiImpl.JsonResult jresult =
                    WebApiImpl.getItemPaymentId(AmazonPurchaseActivity.this.getApplicationContext(),
                    PurchaseActivityBase.getAccessToken(),
                    AmazonPurchaseActivity.this.mItemCode);

            // The payment ID is stored only on RESULT_OK, but the result is returned in every case
            // so onPaymentIdResult can choose a dialog.
            if (WebApiImpl.WebApiImplResultCode.RESULT_OK == jresult.getResultCode()) {
                ItemPaymentIdResponse ippr = (ItemPaymentIdResponse) jresult.getJsonResponse();
                String paymentId = ippr.getPaymentId();

                AmazonPurchaseActivity.this.setPaymentId(paymentId);
            }

            return jresult;
        }

        /**
         * 決済IDを取得
         * Web API リクエストの結果通知
         * @param _result WebApiImpl.JsonResult
         */
        protected void onPaymentIdResult(final WebApiImpl.JsonResult _result) {
            // A result that arrives after finish() is dropped without any dialog.
            if (AmazonPurchaseActivity.this.isFinishing()) {
                RuntimeLog.d("AmazonPurchaseActivity:isFinishing()==true");
                return;
            }
            WebApiImpl.WebApiImplResultCode resultCode = _result.getResultCode();
            RuntimeLog.v("GetPaymentIdTask webApiImplResultCode:" + resultCode);
            // These branches call showDialog directly rather than showDialogIfActive. RESULT_OK
            // starts the purchase through message 1. HTTP failures record the HTTP status and JSON
            // result errors record the server message, while the other codes record only the
            // result code.
            switch (resultCode) {
            case RESULT_OK:
                AmazonPurchaseActivity.this.mHandler.sendMessage(
                        AmazonPurchaseActivity.this.mHandler.obtainMessage(1, null));
                break;

            case NETWORK_NOT_CONNECTED:
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi(_result.getRequestType(), resultCode));
                AmazonPurchaseActivity.this.showDialog(1001);
                break;
                
            case HTTP_CLIENT_ERROR:
            case HTTP_SERVER_ERROR:
            case HTTP_OTHER_RESPONSE_CODE:
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiHttp(_result.getRequestType(), _result.getHttpResponseCode()));
                AmazonPurchaseActivity.this.showDialog(1000);
                break;
                
            case JSON_RESULT_ERROR:
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiJson(_result.getRequestType(), _result.getErrorMessage()));
                AmazonPurchaseActivity.this.showDialog(1206);
                break;
                
            case PARAMETER_ERROR:
            case ACCESS_TOKEN_ERROR:
            case JSON_ERROR_OTHERS:
            case XML_PARSE_ERROR:
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi(_result.getRequestType(), resultCode));
                AmazonPurchaseActivity.this.showDialog(1006);
                break;

            default:
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi(_result.getRequestType(), resultCode));
                AmazonPurchaseActivity.this.showDialog(1006);
                break;
            }
        }

    }

    /**
     * 課金モジュールを初期化する
     * @param _context コンテキスト
     */
    public static void initBilling(final Context _context) {
        // Catches Throwable, so even linkage errors during initialization are dropped silently.
        try {
            AmazonBillingManager amazonBillingManager = AmazonBillingManager.getInstance();
            amazonBillingManager.initialize(_context);
        } catch (Throwable e) {
            // NOOP
        }
    }

    /**
     * 保持している課金状態を処理する
     * @param _context コンテキスト
     */
    public static void resumeBilling(final Context _context) {
        // The in-memory state is used only when the ready flag is set and a state is held.
        // Otherwise the state saved in the file is used.
        if (AmazonPurchaseActivity.sAmazonReady && (AmazonBillingHolder.sState != null)) {
            AmazonBillingManager.getInstance().handlePurchaseState(AmazonBillingHolder.sState, false);
        } else {
            restoreSavedPurchase(_context);
        }
    }

    public static void restoreSavedPurchase(final Context _context) {
        // getFileStreamPath looks in the app's private files directory. Nothing is done when the
        // file is absent or loadSavedState returns null.
        if (_context.getFileStreamPath("AIA.bin").exists()) {
            AmazonBillingManager amazonBillingManager = AmazonBillingManager.getInstance();
            AmazonBillingState state = amazonBillingManager.loadSavedState();
            if (null != state) {
                amazonBillingManager.handlePurchaseState(state, false);
            }
        }
    }

    private void showDialogIfActive(int id) {
        RuntimeLog.v("showDialogIfActive() id:" + id + " mIsActive:" + mIsActive);
        // Only one ID is held, so a later request made while paused replaces an earlier one.
        if (!mIsActive) {
            mPendingDialogId = id;
        } else {
            showDialog(id);
            mPendingDialogId = -1;
        }
    }

    /**
     * メッセージハンドラ.
     */
    protected final Handler mHandler = new Handler() {
        /**
         * handleMessage.
         * @param _msg Message
         */
        @Override
        public void handleMessage(final Message _msg) {
            // Any exception in the handling below is turned into an internal error code plus
            // dialog 1206.
            try {
                RuntimeLog.d("AmazonInAppControl result code:" + _msg.what);
                switch (_msg.what) {
                // The request type comes from the message data, the result code from arg1, and,
                // for HTTP errors, the HTTP status from arg2.
                case 16385:
                    {
                        Bundle data = _msg.getData();
                        WebApiRequestBase.WebApiRequestType apiType = WebApiRequestBase.WebApiRequestType.fromRequestType(data.getInt("webApiRequestType"));
                        RuntimeLog.d("WebApiRequestType=" + apiType);

                        WebApiImpl.WebApiImplResultCode resultCode = WebApiImpl.WebApiImplResultCode.fromIndex(_msg.arg1);
                        RuntimeLog.d("WebApiImplResultCode=" + resultCode);
                        switch (resultCode) {
                        case PARAMETER_ERROR:
                        case ACCESS_TOKEN_ERROR:
                        case JSON_ERROR_OTHERS:
                        case XML_PARSE_ERROR:
                            PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi(apiType, resultCode));
                            showDialogIfActive(1206);
                            break;

                        case NETWORK_NOT_CONNECTED:
                            PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi(apiType, resultCode));
                            showDialogIfActive(1201);
                            break;

                        case HTTP_CLIENT_ERROR:
                        case HTTP_SERVER_ERROR:
                        case HTTP_OTHER_RESPONSE_CODE:
                            PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiHttp(apiType, _msg.arg2));
                            showDialogIfActive(1200);
                            break;
                            
                        case JSON_RESULT_ERROR:
                            PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApiJson(apiType, data.getString("ggeeWebApiJsonError")));
                            showDialogIfActive(1206);
                            // 続けて共通のエラー処理を行う
                            
                        default:
                            // JSON_RESULT_ERROR falls through to this point, so there the
                            // JSON-specific code is replaced by this generic one and 1206 is
                            // requested a second time.
                            PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchaseWebApi(apiType, resultCode));
                            showDialogIfActive(1206);
                            break;
                        }
                    }
                    break;

                case 1:
                    startPurchaseFlow();
                    break;
                // Coin tracking includes the coin ID only in the Japan Amazon social region. Item
                // tracking runs only for item purchases. The "coinBalance" value from the message
                // is passed back to the caller through finishPurchase.
                case 8196:
                {
                    RuntimeLog.d("MSG_BILLING_SUCCEED");

                    int intCoin = CoinNotifier.parseCoinValue(mCoinQuantity);
                    RuntimeLog.d("handleMessage() coinQuantity:" + intCoin);
                    if (-1 == intCoin) {
                        intCoin = 0;
                    }
                    //トラッキング
                    if (ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
                        TrackingUtil.trackPurchaseCoin("InAppBilling",
                                mCoinId, intCoin, getPaymentId());
                    } else {
                        TrackingUtil.trackPurchaseCoin("InAppBilling",
                                intCoin, getPaymentId());
                    }
                    
                    if (!mIsChargeCoinOnly) {
                        int intItemCoin = CoinNotifier.parseCoinValue(mItemCoinQuantity);
                        RuntimeLog.d("handleMessage() itemCoinQuantity:" + intItemCoin);
                        if (-1 == intItemCoin) {
                            intItemCoin = 0;
                        }
                        TrackingUtil.trackPurchaseItem(ItemInfoActivity.getItemName(mItemCode),
                                mItemCode, intItemCoin, mItemId, getPaymentId());
                    }

                    String newCoinBalance = _msg.getData().getString("coinBalance");

                    Intent i = new Intent();
                    i.putExtra("coinBalance", newCoinBalance);

                    finishPurchase(i, getPaymentId());
                }
                break;

                case 8256:
                {
                    // The error code is set for every Amazon result code, but only the three cases
                    // below show a dialog. Any other code leaves the activity open with no dialog.
                    AmazonPurchaseResponseCode resultCode = AmazonPurchaseResponseCode.fromCode(_msg.arg1);

                    PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeAmazonPurchase(resultCode));
                    switch (resultCode) {
                    case RESULT_SERVICE_UNAVAILABLE:
                        showDialogIfActive(1001);
                        break;
                    case RESULT_ITEM_UNAVAILABLE:
                    case RESULT_ERROR:
                        showDialogIfActive(1206);
                        break;
                    default:
                        break;
                    }
                }
                break;

                // Messages with any other what value are ignored.
                default:
                    break;
                }
            } catch (Exception e) {
                RuntimeLog.e("handleMessage error:" + e.toString());
                PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeInternal(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
                showDialogIfActive(1206);
            }
        }
    };
}
