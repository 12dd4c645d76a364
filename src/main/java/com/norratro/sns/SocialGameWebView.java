/*
 * A game WebView in the SNS tab that routes each navigation either to itself or to the host
 * through Handler messages. set() must run first: it extends the user agent, stores the handler
 * and app ID, and installs the routing WebViewClient and the vividruntime JavaScript bridge. The
 * first page loads only when the view first becomes visible. Every navigation passes through
 * checkLoadingUrl(). That check hands jacket-server URLs, and social-game URLs for another app ID,
 * to the handler, and lets the rest load.
 */
package com.norratro.sns;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.GgeeSdk;
import com.norratro.alarm.AlarmScheduler;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.NetworkUtil;

/**
 * ソーシャルゲームWebView(SNSタブ内のWebView)
 */
public class SocialGameWebView extends JacketView implements noProguardInterface {

    /**
     * URL(error_nojacket)
     */
    private static final String URL_ERROR_NOJACKET = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";

    /**
     * 拡張UAフォーマット
     */
    private static final String UA_EXPANSION_FORMAT = " GGEE/%s (%s; %s)";

    /**
     * UA種別(Google)
     */
    private static final String UA_TYPE_GOOGLE = "and-web";

    /**
     * UA種別(Amazon)
     */
    private static final String UA_TYPE_AMAZON = "amz-web";

    /** UA種別(console) */
    private static final String UA_TYPE_CONSOLE = "and-con";

    /**
     * URL(Jacket http)
     */
    private final String URL_SNS_HTTP = ServiceEndpoints.getInstance().getJacket(1);

    /**
     * URL(Jacket https)
     */
    private final String URL_SNS_HTTPS = ServiceEndpoints.getInstance().getJacket(2);

    /**
     * URL(SocialGame http)
     */
    private final String URL_SOCIAL_GAME_HTTP = ServiceEndpoints.getInstance().getSocialGame(1);

    /**
     * URL(SocialGame https)
     */
    private final String URL_SOCIAL_GAME_HTTPS = ServiceEndpoints.getInstance().getSocialGame(2);

    /**
     * アプリID
     */
    private String mAppId = null;

    /**
     * 初回表示フラグ
     */
    private boolean mIsFirst = true;

    /**
     * 初回読み込みURL
     */
    private String mFirstUrl = null;

    /**
     * ハンドラ
     */
    private Handler mHandler = null;

    /**
     * constructor
     *
     * @param context context
     */
    public SocialGameWebView(Context context) {
        super(context);
    }

    /**
     * constructor
     *
     * @param context context
     * @param attrs   AttributeSetデータ
     */
    public SocialGameWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * constructor 
     *
     * @param context  context
     * @param attrs    AttributeSetデータ
     * @param defStyle スタイル  
     */
    public SocialGameWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 初期化処理
     *
     * @param handler          ゲーム本体から連絡を取るためのハンドラ
     * @param appId            アプリID
     * @param orientation      画面の向き
     * @param cookieUrl        セッションcookieのURL
     * @param progressBar      プログレスバー
     * @param cookieInfo       ログインデータ
     */
    public void set(Handler handler, String appId, String orientation,
                    String cookieUrl, ProgressBar progressBar, String cookieInfo) {
        // The user agent is read before super.set() runs and the extension is appended to this
        // captured string, so any user agent change made inside super.set() is overwritten when
        // the extended string is stored.
        String userAgentString = getSettings().getUserAgentString();

        super.set(handler, appId, orientation, cookieUrl, progressBar);

        setProgressbarVisibleThreshold(100);

        StringBuffer ua = new StringBuffer(userAgentString);
        // 拡張UA生成
        try {
            PackageInfo packageInfo = getContext().getPackageManager()
                    .getPackageInfo(getContext().getPackageName(),
                            PackageManager.GET_META_DATA);
            // The region picks the UA type: Amazon social gives amz-web, Korea Kakao gives
            // and-con, anything else and-web. Example: versionName 2.1 and versionCode 15 on the
            // default region append " GGEE/2.1 (and-web; 15)".
            if (ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
                ua.append(String.format(UA_EXPANSION_FORMAT, packageInfo.versionName,
                        UA_TYPE_AMAZON, packageInfo.versionCode));
            } else if ( ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_KOREA_KAKAO ) {
                ua.append(String.format(UA_EXPANSION_FORMAT, packageInfo.versionName,
                                        UA_TYPE_CONSOLE, packageInfo.versionCode));
             } else {   // default(GOOGLE)
            	ua.append(String.format(UA_EXPANSION_FORMAT, packageInfo.versionName,
                                        UA_TYPE_GOOGLE, packageInfo.versionCode));
            }
        } catch (Exception e) {
            // If package info cannot be read, the error is logged and the unextended user agent is
            // still stored.
            RuntimeLog.e("Failed to expasion UA.");
        }
        RuntimeLog.d("set() UA:" + ua.toString());
        getSettings().setUserAgentString(ua.toString());

        // checkLoadingUrl, checkAppId and the bridge read these fields without null checks, so
        // they must be set before any navigation or JavaScript call.
        mHandler = handler;
        mAppId = appId;
        setWebViewClient(new SocialGameWebViewClient(getContext()));

        addJavascriptInterface(new SocialGameJI(), "vividruntime");
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean ret;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // BackKeyDonw
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                mBackKeyTracking = true;
            }

            // BackKeyのキーアップ発生時にgoBackかHANDLER_TYPE_VIEW_SWITCHを実施する。
            // (バックキーを押した事が確定してからBackアクションを実施する)
            if (event.getAction() == KeyEvent.ACTION_UP && mBackKeyTracking == true) {
                mBackKeyTracking = false;

                if (canGoBack()) {
                    RuntimeLog.d("dispatchKeyEvent() goBack()");
                    goBack();
                } else {
                    RuntimeLog.d("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
                    mHandler.sendMessage(mHandler
                            .obtainMessage(393217));
                }
                RuntimeLog.d("dispatchKeyEvent() return true");
                ret = true;
            } else {
                // Back events that are not a confirmed release, including the down events
                // themselves, still reach the base class.
                ret = super.dispatchKeyEvent(event);
            }


            break;
        default:
            ret = super.dispatchKeyEvent(event);
            break;
        }
        return ret;
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        RuntimeLog.d("onVisibilityChanged() " + "visibility:" + visibility + " isShown():"
                + isShown());
        // The first time the view is actually on screen, it loads the URL given to
        // setFirstLoadUrl(), or else ServiceUrls.getPaymentPrefix(). mIsFirst is cleared only once
        // isShown() is true, so visibility changes while a parent is still hidden keep waiting.
        if (true == mIsFirst) {
            if (isShown()) {
                mIsFirst = false;
                // 初回のみ表示する
                String url = ServiceUrls.getPaymentPrefix();
                if (mFirstUrl != null) {
                    url = mFirstUrl;
                    // The stored first URL is consumed so it is used at most once.
                    mFirstUrl = null;
                }
                RuntimeLog.d("onVisibilityChanged() url:" + url);
                loadUrlWithCheck(url);
            }
        }
    }

    /**
     * ソーシャル・ゲームタブ読み込みURL設定
     *
     * @param url ゲームへの遷移先URL
     */
    protected void setFirstLoadUrl(String url) {
        // Takes effect only if called before the view is first shown; afterwards
        // onVisibilityChanged no longer reads it.
        mFirstUrl = url;
    }

    /**
     * URLを確認してから読み込む.
     *
     * @param url ゲームへの遷移先URL
     * @return true:読み込んだ false:ハンドラー側で処理した
     */
    public boolean loadUrlWithCheck(String url) {
        boolean ret = false;

        // checkLoadingUrl() sends any handler message itself. This method loads only when that
        // check declines the URL, so its result is the opposite of the check's.
        if (!checkLoadingUrl(url)) {
            // 新規にURL読み込む場合はTrue
            ret = true;
            loadUrl(url);
        }

        return ret;
    }

    @Override
    public void reload() {
        String currentUrl = getUrl();
        RuntimeLog.d("reload() currentUrl:" + currentUrl);
        // A null, empty or asset URL means no server page is showing, for example the local error
        // page. In that case the payment prefix URL is loaded through the routing check instead of
        // reloading.
        if (currentUrl == null || currentUrl.length() == 0
                || currentUrl.startsWith("file:///android_asset/")) {
            // エラーページに遷移してるときはアプリ起動URLに遷移
            loadUrlWithCheck(ServiceUrls.getPaymentPrefix());
            RuntimeLog.d("loadUrlWithCheck(URLInfo.getSocialGameAddress())");
        } else {
            super.reload();
            RuntimeLog.d("super.reload()");
        }
    }

    /**
     * リソリュサーバかソーシャルゲームのURLをロードする場合ハンドリングする.
     *
     * @param url 遷移先URL
     * @return true:ハンドラーで処理した場合.<br> false:それ以外<br>
     *         リソリュサーバのURLの場合はハンドラーへメッセージ送ってtrueを返す.<br>
     *         他AppIDのURLの場合はハンドラーへメッセージ送ってtrueを返す.<br>
     */
    private boolean checkLoadingUrl(String url) {
        boolean ret = false;

        // Jacket-server prefixes are tested before social-game prefixes, so a URL matching both
        // goes to the handler as a jacket URL, with the full URL as the message object.
        if (url.startsWith(URL_SNS_HTTP) || url.startsWith(URL_SNS_HTTPS)) {
            mHandler.sendMessage(mHandler
                    .obtainMessage(393217, url));
            ret = true;
        } else if (url.startsWith(URL_SOCIAL_GAME_HTTP) || url.startsWith(URL_SOCIAL_GAME_HTTPS)) {
            ret = checkAppId(url);
        } else if (url.startsWith("file:///android_asset/")) {
            ret = false;
        }
        return ret;
    }

    /**
     * ソーシャルゲームのURLのAppIDが一致しているか
     *
     * @param url URL
     * @return true:AppID別 false:AppID一致
     */
    private boolean checkAppId(String url) {
        String tempAppId = "";
        if (url.startsWith(URL_SOCIAL_GAME_HTTP)) {
            tempAppId = url.substring(URL_SOCIAL_GAME_HTTP.length());
        } else if (url.startsWith(URL_SOCIAL_GAME_HTTPS)) {
            tempAppId = url.substring(URL_SOCIAL_GAME_HTTPS.length());
        }
        int pos = tempAppId.indexOf("?");
        if (-1 != pos) {
            tempAppId = tempAppId.substring(0, pos);
        }
        RuntimeLog.d("checkAppId() appId:" + tempAppId);
        boolean ret = false;
        // A matching ID returns false so the page loads here. A different ID sends two messages in
        // order, first with the full URL and then with the extracted ID, and returns true to block
        // the load. If sending throws, the result stays false. mAppId must be non-null, since
        // equals is called on it outside the try.
        if (!mAppId.equals(tempAppId)) {
            try {
                // 優先更新URL
                Message msgOpenAppUrl = mHandler.obtainMessage(
                        327684, url);
                mHandler.sendMessage(msgOpenAppUrl);
                // クリアAppID
                Message msgClearInfo = mHandler.obtainMessage(
                        2, tempAppId);
                mHandler.sendMessage(msgClearInfo);
                ret = true;

            } catch (Exception e) {
                RuntimeLog.e("checkAppId() Exception e:" + e.toString());
            }
        }
        return ret;
    }

    /**
     * SNSタブ用 JavaScriptInterface.
     */
    public class SocialGameJI extends JacketView.JI {
        /** 購入画面の重複表示防止用 */
        boolean lockOpenPurchase = false;
        /**
         * アプリIDを返す
         * 
         * @return AppId
         */
        @JavascriptInterface
        public String getGameAppId() {
            return mAppId;
        }

        /**
         * 購入画面表示
         * 
         * @param paymentId paymentId
         * @param appId     アプリID
         */
        @JavascriptInterface
        public void openPurchaseView(String paymentId, String appId) {
            RuntimeLog.d("SocialGameJI openPurchaseView(String, String)"
                    + " paymentId:" + paymentId
                    + " appId:" + appId);
            // The lock drops further calls for about two seconds after one is accepted, so
            // repeated taps open a single purchase view. The message carries {paymentId, appId,
            // "0"}, and the price slot is always "0" in this overload.
            if (!lockOpenPurchase) {
                // 重複表示されるのを防ぐ
                lockOpenPurchase = true;
                String[] info = { paymentId, appId, "0" };
                mHandler.sendMessage(mHandler
                        .obtainMessage(458753, info));
                // The unlock is posted from a new thread onto the handler's looper with a 2000 ms
                // delay, so the flag is cleared on the handler's thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lockOpenPurchase = false;
                            }
                        }, 2000L);
                    }
                }).start();

            }
        }
        
        /**
         * 購入画面表示
         * 
         * @param paymentId paymentId
         * @param appId     アプリID
         * @param price     価格
         */
        @JavascriptInterface
        public void openPurchaseView( String paymentId, String appId, int price ) {
            RuntimeLog.d("SocialGameJI openPurchaseView(String, String, Int) paymentId:" + paymentId + " appId:" + appId + " price:" + price );
            if ( !lockOpenPurchase ) {
                lockOpenPurchase = true;
                String[] info = { paymentId, appId, "0" };
                try {
                    // The price is stored as its decimal string, so 480 becomes "480" in the third
                    // slot; locking and unlocking work as in the two-argument overload.
                    info[2] = Integer.toString( price );
                } catch( Exception e ) {
                    info[2] = "0";
                }
                mHandler.sendMessage(mHandler.obtainMessage(458753 ,info));
            
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lockOpenPurchase = false;
                            }
                        }, 2000L);
                    }
                }).start();
            }
        }

        /**
         * アラーム登録・解除
         * 
         * @param notificationID 通知ID
         * @param time 通知までの秒数
         * @param message 通知に表示するメッセージ
         * @param bootType bootType
         */
        @JavascriptInterface
        public void AlarmNotification( int notificationID, int time, String message, int bootType ) {
            RuntimeLog.d("SocialGameJI AlarmNotification()"
                    + " notificationID:" + notificationID
                    + " time:" + time
                    + " message:" + message
                    + " bootType:" + bootType);
            try {
                // Alarms are scheduled only for the app ID known to ServiceManager; any other game
                // ID returns early. If the comparison itself throws, the error is logged and
                // scheduling continues.
                if ( mAppId.equals(ServiceManager.getInstance().getAppId()) == false ) {
                    RuntimeLog.d( "trial not support alarm");
                    return;
                }
            } catch ( Exception e ) {
                RuntimeLog.e( "alarm error", e );
            }
            // time counts seconds from now: zero or more schedules, a negative value removes the
            // alarm with this notificationID. The cast to long before multiplying avoids int
            // overflow; 3,000,000 seconds becomes 3,000,000,000 ms. bootType 2 passes 1 as the
            // repeat argument, any other value passes 0.
            if ( 0 <= time ) {
                boolean repeat = ( 2 == bootType ? true : false );
                AlarmScheduler.setAlarm( SocialGameWebView.this.getContext(), System.currentTimeMillis() + (long)time * 1000L, notificationID, 0, (repeat?1:0), message );
            } else {
                AlarmScheduler.removeAlarm( SocialGameWebView.this.getContext(), notificationID );
            }
        }
        
        /**
         * アラーム登録・解除
         * バナー広告の指定をできるものを追加
         * @param notificationID 通知ID
         * @param time 通知までの秒数
         * @param message 通知に表示するメッセージ
         * @param title タイトル
         * @param banner バナーのURL
         */
        @JavascriptInterface
        public void AlarmNotificationBanner( int notificationID, int time, String message, String title, String banner ) {
            RuntimeLog.d("SocialGameJI AlarmNotification() notificationID:" + notificationID + " time:" + time + " message:" + message + " title:" + title + " banner:" + banner );
            // This variant skips the app ID check and keys both scheduling and removal by mAppId
            // as well as notificationID; the rule that non-negative schedules and negative removes
            // still applies.
            if ( 0 <= time ) {
                AlarmScheduler.setAlarmBanner( SocialGameWebView.this.getContext(), System.currentTimeMillis() + (long)time * 1000L, notificationID, mAppId, message, title, banner );
            } else {
                AlarmScheduler.removeAlarmBanner( SocialGameWebView.this.getContext(), mAppId, notificationID );
            }
        }
    }

    /**
     * SNSタブWebViewClient.
     */
    private class SocialGameWebViewClient extends JacketWebClient {

        /**
         * constructor
         *
         * @param context context
         */
        public SocialGameWebViewClient(Context context) {
            super(context);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            RuntimeLog.d("onPageStarted() url:" + url);
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            RuntimeLog.d("onPageFinished() url:" + url);
            super.onPageFinished(view, url);
        }

        // 履歴更新時はログ出力のみ行う
        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            RuntimeLog.d("doUpdateVisitedHistory() url:" + url + " isReload:" + isReload);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
            // The base client's onRecievedErrorProcess gets the first chance. Only when it returns
            // false is the error flagged and the no-jacket template passed through
            // NetworkUtil.convertLocal. That page is then loaded with the payment prefix as the
            // second argument, and the cache is cleared.
            if (!onRecievedErrorProcess(view, errorCode, description, failingUrl)) {
                // エラーページを表示させる
                setReceivedError(true);
                String url = NetworkUtil.convertLocal(SocialGameWebView.this.getContext(),
                        URL_ERROR_NOJACKET);

                loadAssetsErrorPage(url, ServiceUrls.getPaymentPrefix());
                clearCache(true);
            }
       }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            RuntimeLog.d("shouldOverrideUrlLoading() url:" + url);
            // Returning true stops the WebView from loading the URL. Handler-routed URLs stop
            // here, and all others fall to the base client's decision.
            boolean ret = checkLoadingUrl(url);
            if (!ret) {
                ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }
    }
}
