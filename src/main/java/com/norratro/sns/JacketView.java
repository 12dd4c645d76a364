/*
 * Configures a WebView for social pages and connects it to the host through a handler. set()
 * enables JavaScript, copies the session cookie of the given URL to the social hosts, installs a
 * client that keeps http and file URLs in the view and hands other schemes to the system, and
 * registers JI. JI methods post numbered messages to the handler, except browser launch, which
 * starts an activity directly. Load errors, unless BaseWebViewClient's processing handles them,
 * mark the error state and show a local asset error page.
 */
package com.norratro.sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.norratro.GgeeGameWebViewClient;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.BaseWebViewClient;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.utils.service.SessionCookieUtil;

/**
 * ソーシャル画面(Jacket)のWebView基底クラス.
 * <p>
 * set() turns on JavaScript, puts the session cookie of the cookie URL on the jacket and social
 * game hosts, shows loading progress on the given bar, and registers the "vividruntime" JavaScript
 * object ({@link JI}), whose calls reach the given handler.
 */
public class JacketView extends WebView {

	/** ローカル(assets)ページのURLの先頭. */
	private static final String ASSET_URL_PREFIX = "file:///android_asset/";

	/** Jacketのエラーページ. */
	private static final String URL_ERROR_NOJACKET = "file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";

	/** バックキーの押下を追跡中. */
	protected boolean mBackKeyTracking = false;

	/** 通信エラーページを表示中. */
	protected boolean mReceivedError = false;

	/** 通知先ハンドラ. */
	private Handler mJacketHandler = null;

	/** プログレスバー. */
	private ProgressBar mProgressBar = null;

	/** この進捗(%)以上でプログレスバーを隠す. */
	private int mProgressbarVisibleThreshold = 50;

	/** 表示中のActivity. */
	private Activity mActivity = null;

	public JacketView(Context context) {
		super(context);
	}

	public JacketView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public JacketView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 初期化.
	 *
	 * @param handler JavaScriptからの通知先
	 * @param appId アプリID
	 * @param orientation 画面の向き ("portrait" 等)
	 * @param cookieUrl セッションcookieのURL
	 * @param progressBar 読み込みの進捗を表示するバー (null可)
	 */
	public void set(Handler handler, String appId, String orientation, String cookieUrl, ProgressBar progressBar) {
		// Must be called before pages load, since the clients, cookies and JavaScript object are
		// all installed here.
		RuntimeLog.d("JacketView set appId:" + appId + " orientation:" + orientation + " cookieUrl:" + cookieUrl);
		mJacketHandler = handler;
		mProgressBar = progressBar;

		getSettings().setJavaScriptEnabled(true);

		// The session key of the cookie URL (restored from the shared store when missing) goes to
		// the hosts the social pages are served from.
		if (cookieUrl != null && cookieUrl.length() != 0) {
			// The cookie key is fetched first so that the copies below have a key to spread to the
			// other hosts.
			SessionCookieUtil.getKey(getContext(), cookieUrl, true, true);
			SessionCookieUtil.copyKey(ServiceUrls.getJacketRoot(), cookieUrl);
			SessionCookieUtil.copyKey(ServiceUrls.getLegacyJacketRoot(), cookieUrl);
			SessionCookieUtil.copyKey(ServiceEndpoints.getInstance().getSocialGame(1), cookieUrl);
			SessionCookieUtil.copyKey(ServiceEndpoints.getInstance().getSocialGame(2), cookieUrl);
		}

		setWebViewClient(new JacketWebClient(getContext()));
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (mProgressBar != null) {
					mProgressBar.setProgress(newProgress);
					// Example with the default threshold of 50: at 30 % the bar is visible, at 50
					// % or more it is hidden, ahead of onPageFinished.
					mProgressBar.setVisibility(newProgress < mProgressbarVisibleThreshold ? View.VISIBLE : View.GONE);
				}
			}
		});
		// JI is registered only here, after the handler is stored, so its calls send to the
		// handler passed in.
		addJavascriptInterface(new JI(), "vividruntime");
	}

	/**
	 * A new page load leaves the error state.
	 */
	@Override
	public void loadUrl(String url) {
		// Any navigation through loadUrl clears the error flag before the new page starts.
		mReceivedError = false;
		super.loadUrl(url);
	}

	/**
	 * @param threshold この進捗(%)以上でプログレスバーを隠す
	 */
	public void setProgressbarVisibleThreshold(int threshold) {
		mProgressbarVisibleThreshold = threshold;
	}

	/**
	 * @param receivedError 通信エラーページを表示中なら true
	 */
	public void setReceivedError(boolean receivedError) {
		mReceivedError = receivedError;
	}

	/**
	 * assetsのページを表示する.
	 *
	 * @param url assetsのURL
	 * @param baseUrl 履歴用URL
	 */
	public void loadAssetsErrorPage(String url, String baseUrl) {
		// The work is handed to a GgeeGameWebViewClient created for this call, which loads the
		// page into this view.
		new GgeeGameWebViewClient(getContext()).loadAssetsErrorPage(this, url, baseUrl);
	}

	/**
	 * ローカル(assets)のページを開いた時に呼ばれる.
	 */
	protected void openLocalMenu() {
	}

	/**
	 * @param activity このViewを表示しているActivity
	 */
	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	/**
	 * Activityの結果. The base view takes no results.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		RuntimeLog.d("JacketView onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode);
	}

	/**
	 * URLを外部のアプリ(ブラウザ等)で開く.
	 */
	private void startViewActivity(String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// An activity context is used when known. Otherwise the view's context needs
			// FLAG_ACTIVITY_NEW_TASK to start an activity.
			if (mActivity != null) {
				mActivity.startActivity(intent);
			} else {
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				getContext().startActivity(intent);
			}
		} catch (Exception e) {
			RuntimeLog.e("startViewActivity error url:" + url, e);
		}
	}

	/**
	 * ページのJavaScriptから呼ばれるインターフェース ("vividruntime").
	 */
	public class JI {

		/**
		 * この画面を閉じる. Sends message 6 (exit).
		 *
		 * @param name 画面名
		 */
		@JavascriptInterface
		public void jacket_viewRemove(final String name) {
			RuntimeLog.d("jacket_viewRemove() name:" + name);
			// JavaScript interface methods are not called on the UI thread, so each one only
			// queues a message and lets the handler act on its own looper.
			mJacketHandler.sendMessage(mJacketHandler.obtainMessage(6, name));
		}

		/**
		 * ゲームを起動する. Sends message 3 with the app id.
		 *
		 * @param appId アプリID
		 */
		@JavascriptInterface
		public void jacket_gameLaunch(final String appId) {
			RuntimeLog.d("jacket_gameLaunch() appId:" + appId);
			mJacketHandler.sendMessage(mJacketHandler.obtainMessage(3, appId));
		}

		/**
		 * アプリを起動する. Sends message 327685 with { "package/Class", fallback URL }.
		 *
		 * @param classPath "package/Class"
		 * @param url 起動できない場合に開くURL
		 */
		@JavascriptInterface
		public void jacket_appLaunch(final String classPath, final String url) {
			RuntimeLog.d("jacket_appLaunch() classPath:" + classPath + " url:" + url);
			// Both values travel as one String[] in msg.obj, in the order class path, fallback
			// URL.
			String[] info = { classPath, url };
			mJacketHandler.sendMessage(mJacketHandler.obtainMessage(327685, info));
		}

		/**
		 * アバター(開始)画面を開く. Sends message 327686.
		 */
		@JavascriptInterface
		public void jacket_startAvatar() {
			RuntimeLog.d("jacket_startAvatar()");
			mJacketHandler.sendMessage(mJacketHandler.obtainMessage(327686));
		}

		/**
		 * アカウントをリセットする. Sends message 327687.
		 */
		@JavascriptInterface
		public void jacket_resetAccount() {
			RuntimeLog.d("jacket_resetAccount()");
			mJacketHandler.sendMessage(mJacketHandler.obtainMessage(327687));
		}

		/**
		 * 購入画面を開く. Sends message 458753 with { paymentId, appId, price }.
		 *
		 * @param paymentId paymentId
		 * @param appId アプリID
		 * @param price 価格
		 */
		@JavascriptInterface
		public void jacket_openPurchaseView(final String paymentId, final String appId, final String price) {
			RuntimeLog.d("jacket_openPurchaseView() paymentId:" + paymentId + " appId:" + appId + " price:" + price);
			String[] info = { paymentId, appId, price };
			mJacketHandler.sendMessage(mJacketHandler.obtainMessage(458753, info));
		}

		/**
		 * URLをブラウザで開く.
		 *
		 * @param url URL
		 */
		@JavascriptInterface
		public void jacket_browserLaunch(final String url) {
			RuntimeLog.d("jacket_browserLaunch() url:" + url);
			startViewActivity(url);
		}
	}

	/**
	 * ソーシャル画面のWebViewClient.
	 * <p>
	 * http(s) and local pages load in the view; other schemes (mailto:, market:, ...) open in
	 * their apps. A failed load shows the local error page.
	 */
	public class JacketWebClient extends BaseWebViewClient {

		public JacketWebClient(Context context) {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Any asset page, such as the error or license page, triggers the openLocalMenu hook.
			if (url != null && url.startsWith(ASSET_URL_PREFIX)) {
				openLocalMenu();
			}
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			if (mProgressBar != null) {
				mProgressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false lets the WebView load http, https and file URLs itself and clears
			// any error state. Every other scheme is handed to startViewActivity and the load is
			// cancelled by returning true.
			if (url.startsWith("http") || url.startsWith("file")) {
				setReceivedError(false);
				return false;
			}
			startViewActivity(url);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (!onRecievedErrorProcess(view, errorCode, description, failingUrl)) {
				setReceivedError(true);
				// The failing URL is passed as the base URL so that the history entry keeps the
				// page that failed.
				loadAssetsErrorPage(NetworkUtil.convertLocal(JacketView.this.getContext(), URL_ERROR_NOJACKET), failingUrl);
			}
		}
	}
}
