/*
 * Shared WebViewClient base whose error helper tells subclasses whether a load error can pass
 * without showing an error page.
 */
package com.norratro.utils;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.norratro.utils.android.RuntimeLog;

/**
 * SDK共通 WebViewClient
 */
public class BaseWebViewClient extends WebViewClient {

	/**
	 * Common part of error handling. Returns true when the error needs no error page: a link
	 * whose scheme the web view cannot load, or a failing local (non-http) page, where loading
	 * the local error page again would repeat the error.
	 */
	public boolean onRecievedErrorProcess(WebView view, int errorCode, String description, String failingUrl) {
		RuntimeLog.d("onReceivedError code:" + errorCode + " desc:" + description + " url:" + failingUrl);
		if (errorCode == WebViewClient.ERROR_UNSUPPORTED_SCHEME) {
			return true;
		}
		return failingUrl != null && !failingUrl.startsWith("http");
	}
}
