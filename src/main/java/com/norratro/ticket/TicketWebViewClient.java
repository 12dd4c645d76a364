/*
 * Handles page events for a WebView. onPageStarted works out the login kind from URL substrings
 * for tracking and copies a session key from the cookies into PrefStore. Links that are neither
 * http nor file open in external apps, a load error shows a bundled error page first and plain
 * text after that, and local file pages clear history. autoLogin and errorOccurred only ever
 * change from false to true, and callers read them through isAutoLogin and isErrorOccurred.
 */
package com.norratro.ticket;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.norratro.service.ServiceManager;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.BaseWebViewClient;
import com.norratro.utils.service.SessionCookieUtil;
import com.norratro.utils.service.TrackingUtil;

/**
 * ジャケット用WebViewClient。
 */
public class TicketWebViewClient extends BaseWebViewClient {
    private boolean errorOccurred = false;
    private boolean autoLogin = false;
	/**
	 * Kept across pages, so a later "download" URL tracks the kind set by an earlier page, or
	 * "unknown" if none matched.
	 */
	private String loginType = "unknown";

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        RuntimeLog.D("onPageStarted url:" + url);

        String cookie = CookieManager.getInstance().getCookie(url);
        try {
            // Checked in this order with plain substring matches, so a URL containing both "auto"
            // and "loginByEmail" counts as auto_login.
            if(url.indexOf("auto") != -1) {
            	// 自動ログインの場合
            	autoLogin = true;
		     loginType = "auto_login";
            }
	   else if(url.indexOf("loginByEmail") != -1){
		loginType = "mail_login";
	   }
	   else if(url.indexOf("defaultAccountRegist") != -1){
		loginType = "regist_login";
	   }

		// Tested for every URL, independent of the login checks above.
		if(url.indexOf("download") != -1){
		      TrackingUtil.trackPageView(loginType);
		}
        } catch (Exception e) {
            RuntimeLog.e(e);
        }

        // Without a cookie for this URL, no session key is copied.
        if (cookie != null) {
            String sessionKey = SessionCookieUtil.copyKey(ServiceManager.getInstance().getServerAddress(), url);

            CookieSyncManager.getInstance().sync();

            RuntimeLog.D("onPageStarted mCookei:" + cookie);
            RuntimeLog.D("ret:" + sessionKey);

            try {
                // Only a non-empty key is stored; a null key throws here and is only logged.
                if (sessionKey.length() != 0) {
                    PrefStore.setSharedData(view.getContext(), "local_lsik", sessionKey, "nvme0oda4tyu3gjs");
                }
            } catch (Exception e) {
                RuntimeLog.D("setShareData error");
            }
        }
    }

    @Override
    public void onFormResubmission(final WebView view, final Message dontResend, final Message resend) {
        // 常に再送信する
        resend.sendToTarget();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean isJumped = false;
        if (!url.startsWith("http")&&!url.startsWith("file")) {
            // http/file以外は外部アプリで開く
            try {
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
            }
            isJumped = true;
        } else {
            isJumped = super.shouldOverrideUrlLoading(view, url);
        }

        return isJumped;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (!errorOccurred) {
            // The first error loads the bundled page; later errors, including any on that page
            // itself, show plain text so a failing error page cannot load itself again and again.
            view.loadUrl(TicketLoaderUtil.oldConvertStringLocal(view.getContext(), "file:///android_asset/ggee/webview/%locale%/view/error.html"));
        } else {
            view.loadData("ERROR: Please back key", "text/plain", "utf8");
        }
        // 二回目以降はテキストでエラーを表示する
        errorOccurred = true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        RuntimeLog.D("onPageFinished url:" + url);

        // ローカルファイルの場合、履歴を消して戻れないようにする
        if (url.startsWith("file")) {
            view.clearHistory();
        }
    }

    /**
     * エラー発生済みかどうか
     * 
     * @return エラーが発生していた場合、true そうでない場合、false
     */
    public boolean isErrorOccurred() {
        return errorOccurred;
    }
    
    public boolean isAutoLogin() {
        RuntimeLog.d("isAutoLogin:"+ autoLogin);
    	return autoLogin;
    }

}
