/*
 * Decides whether to open a browser once per install and opens it through the superclass,
 * recording an "OpenedBrowser" flag in the library's shared preferences so that neither public
 * entry point opens it a second time. The three-argument openBrowser runs gating checks before
 * delegating to the private openBrowser, while openBrowserByForce checks only the flag.
 * getBrowserUrl builds the same URL without opening anything. Every path picks the URL the same
 * way: the RedirectUrl metadata when no interceptor is given, otherwise null followed by the
 * interceptor starting its own activity.
 */
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.code.BrowserStatus;
import jp.privavio.tracking.sp.android.code.MetaData;
import jp.privavio.tracking.sp.android.utils.Logger;
import jp.privavio.tracking.sp.android.utils.MetaDataProxy;

public class TrackVirgin extends Virgin {

	/**
	 * ブラウザインターセプトの処理<br>
	 * 条件を満たした場合にのみブラウザを開く。
	 * @param context
	 * @param interceptor
	 * @param app
	 * @return ブラウザを開いた場合はtrue
	 */
	public final boolean openBrowser(final Context context, final BrowserInterceptor interceptor, Application app) {

		// Stays false on every early return and when NameNotFoundException is caught, so false
		// always means nothing was opened.
		boolean result = false;
		Logger.setup(context);
		SharedPreferences sp = MetaDataProxy.getPreferences(context);

		try {

			// １回だけ
			if (sp.getBoolean("OpenedBrowser", false)) {
				return result;
			}

			// ブラウザ起動されていた場合
			if (equalsOfBlowser(context, Browser.referrer)) {
				return result;
			}

			// Only versionName is used; if the package lookup fails, the catch below logs it and
			// false is returned.
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			// A null or empty NotOpenBrowserVersion disables this check; e.g. with "1.2.0"
			// configured and versionName "1.2.0" nothing opens, while "1.2.1" continues.
			if (app.getNotOpenBrowserVersion() != null && app.getNotOpenBrowserVersion().length() > 0
					&& app.getNotOpenBrowserVersion().equals(packageInfo.versionName)) {
				// 指定バージョンの場合はブラウザ起動しない
				return result;
			}

			// If neither condition holds, the flag is not written, so a later call can still open
			// the browser.
			if (equalsOfBlowser(context, Browser.activityAndForce) || BrowserStatus.active.equals(app.getBrowserStatus())) {
				openBrowser(context, interceptor);
				result = true;
			}

		} catch (PackageManager.NameNotFoundException e) {
			Logger.error(Service.name.getText(), "メタデータにアプリバージョン情報が存在しません。", e);
		}

		return result;
	}

	/**
	 * ブラウザインターセプトの処理<br>
	 * 強制的にブラウザを開く。
	 * @param context
	 * @param interceptor
	 * @return ブラウザを開いた場合はtrue
	 */
	public final boolean openBrowserByForce(final Context context, final BrowserInterceptor interceptor) {

		boolean result = false;
		Logger.setup(context);
		SharedPreferences sp = MetaDataProxy.getPreferences(context);

		// １回だけ
		if (!sp.getBoolean("OpenedBrowser", false)){
			// Unlike the gated variant, no referrer, version or browser-status check is made here.
			openBrowser(context, interceptor);
			result = true;
		}

		return result;
	}

	/**
	 * ブラウザを開く<br>
	 * 
	 * @param context
	 * @param interceptor
	 */
	private void openBrowser (final Context context, final BrowserInterceptor interceptor) {
		SharedPreferences sp = MetaDataProxy.getPreferences(context);

		// Without an interceptor the redirect URL (preferences first, then manifest) is passed on;
		// with one, null is passed and the interceptor then starts its own activity.
		if (interceptor == null) {
			String productRedirectUrl = MetaDataProxy.getString(context, MetaData.RedirectUrl);
			super.openBrowserVirgin(context, productRedirectUrl);

		} else {
			super.openBrowserVirgin(context, null);

			interceptor.startActivity(context);

		}

		// Written after opening, with commit() so it is saved synchronously; both public entry
		// points read this key before opening.
		sp.edit().putBoolean("OpenedBrowser", true).commit();
	}
	
	/**
	 * URL取得処理
	 * @param context
	 * @param interceptor
	 * @return URL
	 */
	public final String getBrowserUrl(Context context, BrowserInterceptor interceptor) {
		String url = null;
		
		// Mirrors the URL choice in the private openBrowser but only builds the Reference, so no
		// flag is written and repeat calls are harmless.
		if (interceptor == null) {
			String productRedirectUrl = MetaDataProxy.getString(context, MetaData.RedirectUrl);
			Reference ref = super.createReference(context, productRedirectUrl);
			url = ref.getUrl();
		} else {
			Reference ref = super.createReference(context, null);
			url = ref.getUrl();
		}
		
		return url;
	}

}
