/*
 * A WebView that shows a tutorial page over the game and hands control back through a Handler.
 * startTutorial() runs the inherited initialisation, switches to software layering, prefers cached
 * content, registers a JavaScript bridge under the name vividruntime, makes the background
 * transparent and loads the page. The back key and the page's closeTransparentView calls both post
 * the same message code to the stored handler. startTutorial() must therefore run before either
 * can fire.
 */
package com.norratro.sns;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.widget.ProgressBar;

import com.norratro.utils.android.RuntimeLog;

import java.lang.reflect.Method;

/**
 * チュートリアル用WebView
 */
public class SNSTutorialWebView extends GameMenuWebView {
    /**
     * ハンドラ
     */
    private Handler handler = null;
    /**
     * バックキー
     */
    private boolean backKeyPressed = false;

    /**
     * constructor
     * @param context context
     */
    public SNSTutorialWebView(Context context) {
        super(context);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final boolean ret;
        switch (event.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // BackKeyDonw
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                backKeyPressed = true;
            }
            // BackKeyのキーアップ発生時にgoBackかHANDLER_TYPE_VIEW_SWITCHを実施する。
            // (バックキーを押した事が確定してからBackアクションを実施する)
            if (event.getAction() == KeyEvent.ACTION_UP && backKeyPressed == true) {
                backKeyPressed = false;
                if (canGoBack() && mReceivedError == false) {
                    RuntimeLog.d("dispatchKeyEvent() goBack()");
                    goBack();
                } else {
                    RuntimeLog.d("dispatchKeyEvent() HANDLER_TYPE_VIEW_SWITCH");
                    handler.sendMessage(handler
                            .obtainMessage(458755));
                }
            }
            // Every back event is consumed, even an unpaired one, so the base view never handles
            // the back key itself.
            ret = true;
            break;
        default:
            ret = super.dispatchKeyEvent(event);
            break;
        }
        return ret;
    }

    /**
     * 初期化処理
     * @param handler ハンドラ
     * @param applicationId アプリID
     * @param orientation 画面の向き
     * @param cookieUrl セッションcookieのURL
     * @param url URL
     * @param progressBar プログレスバー
     * @param dialogTitle 終了確認ダイアログのタイトル
     */
    public void startTutorial(Handler handler, String applicationId, String orientation,
            String cookieUrl, String url, ProgressBar progressBar, String dialogTitle) {
        super.initWebView(handler, applicationId, orientation, cookieUrl,
                progressBar, dialogTitle);
        try {
            // setLayerType is looked up by reflection; if the lookup or call fails, the exception
            // is only logged and setup continues.
            Method mtd = this.getClass().getMethod("setLayerType", int.class, Paint.class);
            mtd.invoke(this, View.LAYER_TYPE_SOFTWARE, null);
        } catch (Exception e) {
            RuntimeLog.d("Exception e:" + e.toString());
        }

        getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        addJavascriptInterface(new TutorialJI(), "vividruntime");
        setBackgroundColor(0x00000000);
        this.handler = handler;

        RuntimeLog.d("set() url:" + url);
        loadUrl(url);
    }

    /**
     * チュートリアル用 JavaScriptInterface
     */
    public class TutorialJI extends GameMenuWebView.GameMenuJI {

        /**
         * 透過ビューを閉じる
         * @param url URL
         */
        @JavascriptInterface
        public void closeTransparentView(String url) {
            RuntimeLog.d("closeTransparentView() url:" + url);
            // The url travels as the message object; the overload without it sends the same
            // message code with no object.
            handler.sendMessage(handler
                    .obtainMessage(458755, url));
        }

        /**
         * 透過ビューを閉じる
         */
        @JavascriptInterface
        public void closeTransparentView() {
            RuntimeLog.d("closeTransparentView()");
            handler.sendMessage(handler
                    .obtainMessage(458755));
        }
    }
}
