/*
 * Routes navigation in the game WebView. In the Japan social and Japan Amazon social regions,
 * jacket-page links (an http or https prefix read once from ServiceEndpoints when the class loads)
 * go to GgeeSdk.startJacketActivity. Other http and file URLs go to BaseWebViewClient, and any
 * other scheme is sent out as an ACTION_VIEW intent. Errors the base class does not handle replace
 * the page with an error page read from app assets.
 */
package com.norratro;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.webkit.WebView;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.BaseWebViewClient;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.NetworkUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * GgeeSdk ゲーム画面 WebViewClient
 */
public class GgeeGameWebViewClient extends BaseWebViewClient {

	/** JacketページURL (http) */
	private static final String URL_SNS_HTTP =
			ServiceEndpoints.getInstance().getJacket(1);
	/** JacketページURL (https) */
	private static final String URL_SNS_HTTPS =
			ServiceEndpoints.getInstance().getJacket(2);
	/** JacketエラーページURL */
	private static final String URL_ERROR_NOJACKET =
			"file:///android_asset/ggee/jacket/%locale%/view/error_nojacket.html";

	/** Context */
	private Context mContext;

	/**
	 * コンストラクタ
	 *
	 * @param context Context
	 */
	public GgeeGameWebViewClient(Context context) {
		super();
		mContext = context;
	}

	/**
	 * {@link Context} を取得する
	 *
	 * @return Context
	 */
	private Context getContext() {
		return mContext;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		RuntimeLog.D("shouldOverrideUrlLoading() url:" + url);

		// Order matters: the jacket check runs first, because jacket URLs also begin with http and
		// would otherwise reach the base class.
		if (checkLoadingUrl(url)) {
			// URLチェック
			return true;
		} else if (url.startsWith("http") || url.startsWith("file")) {
			// httpスキーム、ローカル(file)スキームの場合は親クラスに委ねる
			return super.shouldOverrideUrlLoading(view, url);
		} else {
			// それ以外の場合はインテント発行(電話番号リンクなど)
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK lets startActivity work even when mContext is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// SDK_INT above GINGERBREAD_MR1 means API 11 or later, the first level that
				// defines FLAG_ACTIVITY_CLEAR_TASK.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					// APIレベル11以上 (ハニカム+) のみの対応
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				}
				mContext.startActivity(intent);
			} catch (Exception ex) {
				// 例外発生時は無視
			}
			// Returning true even when the intent failed, for example for a scheme no installed
			// app handles, keeps the WebView from loading the URL itself.
			return true;
		}
	}

	/**
	 * Always resends the POST without asking the user; dontResend is never used.
	 */
	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		// 常に POST を再送信する
		resend.sendToTarget();
	}

	/**
	 * ロードを中断するURLかどうかを判定する
	 *
	 * @param url URL
	 * @return <code>true</code>の場合中断
	 */
	private boolean checkLoadingUrl(String url) {
		if ((ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL
				|| ServiceManager.getInstance().getRegion() == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL)
				&& (url.startsWith(URL_SNS_HTTP) || url.startsWith(URL_SNS_HTTPS))) {
			// 特定リージョンではJacket画面で開く
			GgeeSdk.getInstance().startJacketActivity(null, url);
			return true;
		}
		return false;
	}

	/**
	 * assetsからerror画面を読み込む
	 *
	 * @param view WebView
	 * @param url assetsのURL
	 * @param baseUrl 履歴用URL
	 */
	public void loadAssetsErrorPage(WebView view, String url, String baseUrl) {
		final String ASSET_URL_PREFIX = "file:///android_asset/";
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(
					getContext().getResources().getAssets().open(url.substring(ASSET_URL_PREFIX.length())), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			// Using the asset URL as base lets relative links in the page resolve against its
			// asset folder, while baseUrl becomes the history entry.
			view.loadDataWithBaseURL(url, sb.toString(), "text/html", "UTF-8", baseUrl);

		} catch (Exception e) {
			RuntimeLog.d("onReceivedError() e:" + e.toString());
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		// The base class gets the first chance. Only when it returns false is the no-jacket
		// template, passed through NetworkUtil.convertLocal, loaded with the payment prefix as
		// history URL.
		if (!onRecievedErrorProcess(view, errorCode, description, failingUrl)) {
			// Error画面表示
			loadAssetsErrorPage(view, NetworkUtil.convertLocal(getContext(),
					URL_ERROR_NOJACKET), ServiceUrls.getPaymentPrefix());
		}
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

	@Override
	public void doUpdateVisitedHistory(WebView view, String url,
			boolean isReload) {
		RuntimeLog.d("doUpdateVisitedHistory() url:" + url + " isReload:" + isReload);
	}
}
