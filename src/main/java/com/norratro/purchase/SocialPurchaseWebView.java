/*
 * WebView for the purchase screen that turns page actions into messages on a Handler supplied
 * through set. Page JavaScript reaches it through the "vividruntime" bridge, which can start a
 * purchase for a coin ID, close the purchase view, close, or remove a view. Links whose URL starts
 * with either of two jacket prefixes from ServiceEndpoints are passed to the handler instead of
 * being loaded. set must run before any of this works, because it stores the handler and only then
 * registers the client and the bridge.
 */
package com.norratro.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.service.ServiceEndpoints;
import com.norratro.sns.JacketView;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;

/**
 * 決済のJacketViewです。
 * 
 */
public class SocialPurchaseWebView extends JacketView {
    /**
     * Both prefixes are read when the view is made, for the service set then.
     */
    private final String firstUrlPrefix = ServiceEndpoints.getInstance().getJacket(1);
    private final String secondUrlPrefix = ServiceEndpoints.getInstance().getJacket(2);
    // Handler
    private Handler handler;

    public SocialPurchaseWebView(Context context) {
        super(context);
    }

    @Override
    public void set(Handler handler, String appId, String orientation, String cookieUrl,
            ProgressBar progressBar) {
        super.set(handler, appId, orientation, cookieUrl, progressBar);

        // The handler is stored before the client and bridge are registered below, so neither can
        // see a null handler once set has run.
        this.handler = handler;

        setWebViewClient(new SocialPurchaseWebViewClient(getContext()));
        // JavaScriptインターフェース登録
        addJavascriptInterface(new SocialPurchaseJI(), "vividruntime");
    }

    /**
     * 購入画面のJSを受けるクラス
     * 
     */
    public class SocialPurchaseJI extends JI implements noProguardInterface {
        /** 購入開始処理を行うかどうかのロック */
        boolean lockPurchaseStart = false;

        public SocialPurchaseJI() {
        }

        /**
         * 購入開始をHandlerに通知する。通知後2秒間は再通知しない。
         * 
         * @param coinId コインID
         */
        @JavascriptInterface
        public void purchaseStart(int coinId) {
            RuntimeLog.d("SocialPurchaseJI purchaseStart() coinId:" + coinId + " lockPurchaseStart:"
                    + lockPurchaseStart);

            // Bridge calls arrive off the main thread. The flag drops any repeat call within the
            // lock window, so a double tap sends a single message carrying the coinId in arg1 and
            // -1 in arg2.
            if (!lockPurchaseStart) {
                lockPurchaseStart = true;

                Message message = handler.obtainMessage(458754,
                        coinId, -1);
                handler.sendMessage(message);
                // ２秒間くらい制限する
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The reset is posted through the handler, so lockPurchaseStart returns to
                        // false on the handler's thread about 2000 ms later. The extra thread only
                        // makes that post.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                lockPurchaseStart = false;
                            }
                        }, 2000);
                    }
                }).start();
            }
        }

        /**
         * 購入画面を閉じるメッセージをHandlerに送る。
         * 
         * @param message コールバックメッセージ
         */
        @JavascriptInterface
        public void closePurchaseView(String message) {
            RuntimeLog.d("SocialPurchaseJI closePurchaseView() url:" + message);

            // The page's string travels to the handler as the Message's obj.
            Message messageobj = handler.obtainMessage(
                    458755, message);
            handler.sendMessage(messageobj);
        }

        /**
         * 画面を閉じるメッセージをHandlerに送る。
         */
        @JavascriptInterface
        public void close() {
            RuntimeLog.d("SocialPurchaseJI close()");
            // close and jacket_viewRemove send the same message code with no payload, so the
            // handler cannot tell them apart.
            Message messageobj = handler.obtainMessage(458756);
            handler.sendMessage(messageobj);
        }

        @JavascriptInterface
        @Override
        public void jacket_viewRemove(final String name) {
            RuntimeLog.d("jacket_viewRemove() name:" + name);
            //Viewの削除処理をHandlerに渡す。
            Message messageobj = handler.obtainMessage(458756);
            handler.sendMessage(messageobj);
        }
    }

    /**
     * 決済のWebViewClientです。<br>
     * 
     * <pre>
     * 押下されたURLが決済用URLで始まる場合はHandlerに通知し、画面遷移しません。
     * </pre>
     */
    private class SocialPurchaseWebViewClient extends JacketWebClient {

        public SocialPurchaseWebViewClient(Context context) {
            super(context);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            RuntimeLog.d("shouldOverrideUrlLoading() url:" + url);
            // When either prefix matches, the full URL is sent as obj and true is returned, so the
            // WebView stays on the current page. Any other URL gets the JacketWebClient behaviour,
            // and a null url throws at startsWith.
            final boolean shouldOverrideUrlLoading;

            // URLの判定
            if (url.startsWith(firstUrlPrefix) || url.startsWith(secondUrlPrefix)) {
                // run
                Message message = handler.obtainMessage(
                        458757, url);
                handler.sendMessage(message);

                // 画面は変えない
                shouldOverrideUrlLoading = true;
            } else {
                // 普通に表示
                shouldOverrideUrlLoading = super.shouldOverrideUrlLoading(view, url);
            }

            return shouldOverrideUrlLoading;
        }
    }
}
