/*
 * Holds request state in statics. init stores the context and game version code and empties the
 * parameter list, and addParameter appends to that list. The query and user-agent builders read
 * this state together with the service chosen in ServiceManager. Before init, device and package
 * values become empty strings or 0 instead of failing. Locale URL resolution, connectivity checks
 * and the session-key copy in setup are stateless helpers beside this state.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;

import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 通信共通情報（ユーザーエージェント、共通パラメータ、ローカライズパス、接続状態）
 * init is called once by GgeeSdk; the queries are built from the service chosen there.
 */
public final class NetworkUtil {
	private static final String ASSET_PREFIX = "file:///android_asset/";
	private static final String DEFAULT_LOCALE = "en";

	/**
	 * Null until init. Every reader either checks for null or catches the failure.
	 */
	private static Context sContext = null;
	private static int sGameVersionCode = 0;
	/**
	 * Guarded by the class lock through the synchronized methods. Every init clears it, so
	 * parameters must be added after init.
	 */
	private static final List<String> sParameters = new ArrayList<String>();

	private NetworkUtil() {
	}

	public static void init(Context context) {
		init(context, 0);
	}

	/**
	 * @param gameVersionCode the value sent as the game version code (0 when there is none)
	 */
	public static synchronized void init(Context context, int gameVersionCode) {
		// The application context is kept in preference to an Activity, so the static field does
		// not hold a screen alive.
		sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		sGameVersionCode = gameVersionCode;
		sParameters.clear();
	}

	/**
	 * Adds one "name=value" piece to the client query.
	 */
	public static synchronized void addParameter(String param) {
		sParameters.add(param);
	}

	/**
	 * ServiceConstants.gameUserAgent with the device hashes, app version, service id, game
	 * version code and app id filled in.
	 */
	public static String getUserAgent() {
		String ua = ServiceConstants.gameUserAgent;
		// Device ids go into the agent only as 40-character SHA-1 hex digests, never raw.
		ua = ua.replace("%HASH_IMEI%", hash(sContext == null ? "" : UniqueIdUtil.getUniqueID(sContext)));
		ua = ua.replace("%HASH_IMSI%", hash(UniqueIdUtil.getIMSI(getTelephonyManager())));
		// A placeholder missing from the template is simply skipped, because replace does nothing
		// when the text is not found.
		ua = ua.replace("%VERSION_NAME%", getVersionName());
		ua = ua.replace("%SERVICE_ID%", Integer.toString(ServiceManager.getInstance().getRegion()));
		ua = ua.replace("%VERSION_CODE%", Integer.toString(getVersionCode()));
		ua = ua.replace("%GAME_VERSION_CODE%", Integer.toString(sGameVersionCode));
		ua = ua.replace("%APPID%", ServiceManager.getInstance().getAppId());
		return ua;
	}

	/**
	 * For example "serviceId=2&appId=1666&versionCode=301".
	 */
	public static String getCommonQuery() {
		return "serviceId=" + ServiceManager.getInstance().getRegion()
				+ "&appId=" + ServiceManager.getInstance().getAppId()
				+ "&versionCode=" + getVersionCode();
	}

	/**
	 * The pieces given to addParameter, joined with '&' (for example "dalvikVersion=14.01.00").
	 */
	public static synchronized String getClientQuery() {
		StringBuilder sb = new StringBuilder();
		for (String p : sParameters) {
			// The separator goes before every piece but the first, so there is no leading or
			// trailing "&", and with no pieces the result is "".
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(p);
		}
		return sb.toString();
	}

	/**
	 * Per-request device part: "imei=<unique id>&imsi=<imsi>".
	 */
	public static String getRequestQuery() {
		String imei = sContext == null ? "" : UniqueIdUtil.getUniqueID(sContext);
		return "imei=" + imei + "&imsi=" + UniqueIdUtil.getIMSI(getTelephonyManager());
	}

	/**
	 * Common and client query together, as the login page receives them.
	 */
	public static String getRequestParams() {
		String client = getClientQuery();
		// This avoids a dangling "&" when nothing was added. The result is
		// "serviceId=2&appId=1666&versionCode=301&dalvikVersion=14.01.00" with a client part, and
		// the common query alone without one.
		return client.length() > 0 ? getCommonQuery() + "&" + client : getCommonQuery();
	}

	/**
	 * URL-encodes the value of each "name=value" piece; "" stays "".
	 */
	public static String buildPostParams(String query) {
		if (query == null || query.length() == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		// Only the text after the first "=" is encoded. "a=b c&k=x=y&z" becomes "a=b+c&k=x%3Dy",
		// and "z", which has no "=", is dropped without leaving a stray "&".
		for (String piece : query.split("&")) {
			int eq = piece.indexOf('=');
			if (eq < 0) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append('&');
			}
			try {
				// If encoding throws, "name=" has already been appended, so the piece goes out
				// with an empty value.
				sb.append(piece.substring(0, eq + 1)).append(URLEncoder.encode(piece.substring(eq + 1), "UTF-8"));
			} catch (Exception e) {
				RuntimeLog.e("buildPostParams error", e);
			}
		}
		return sb.toString();
	}

	/**
	 * Replaces "%locale%" with the device language. An asset URL falls back to the "en" folder
	 * when the language has no such asset.
	 */
	public static String convertLocal(Context context, String url) {
		if (url == null || url.indexOf("%locale%") < 0) {
			return url;
		}
		// The JVM default is only the fallback for when the context's resource configuration
		// cannot be read.
		String lang = Locale.getDefault().getLanguage();
		try {
			lang = context.getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {
			RuntimeLog.e("convertLocal locale error", e);
		}
		String localized = url.replace("%locale%", lang);
		if (localized.startsWith(ASSET_PREFIX) && !assetExists(context, localized.substring(ASSET_PREFIX.length()))) {
			localized = url.replace("%locale%", DEFAULT_LOCALE);
		}
		return localized;
	}

	public static String resolveUrl(Context context, String url) {
		return convertLocal(context, url);
	}

	public static String resolveLocalePath(Context context, String url) {
		return convertLocal(context, url);
	}

	public static String getLocalizedUrl(Context context, String url) {
		return convertLocal(context, url);
	}

	private static boolean assetExists(Context context, String path) {
		try {
			// Opening the stream is the existence test, so any failure, not only a missing file,
			// counts as absent.
			InputStream in = context.getAssets().open(path);
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isConnected(ConnectivityManager cm) {
		// A null manager or a missing network-state permission throws here, and so reads as not
		// connected.
		try {
			NetworkInfo info = cm.getActiveNetworkInfo();
			return info != null && info.isConnected();
		} catch (Exception e) {
			RuntimeLog.e("isConnected error", e);
			return false;
		}
	}

	public static boolean isNetworkAvailable(ConnectivityManager cm) {
		return isConnected(cm);
	}

	/**
	 * True on the production servers. The staging set (environment 1) does not insist on the
	 * connection's own certificate check; the clients then use the platform defaults.
	 */
	public static boolean isCertificateCheckEnabled() {
		// Any region id other than 0 gives false, not only 1.
		return ServiceEndpoints.getInstance().getRegionId() == 0;
	}

	/**
	 * True when the chosen market names its own push sender.
	 */
	public static boolean isCustomEnvironment() {
		String sender = ServiceManager.getInstance().getC2dmSenderId();
		return sender != null && sender.length() > 0;
	}

	/**
	 * Shares the ticket server's session key with the other processes: it is stored as
	 * "local_lsik" under the given password.
	 */
	public static void setup(Activity activity, String password) {
		SessionCookieUtil.ensureCookieSyncManager(activity);
		String key = SessionCookieUtil.getKey(activity, ServiceManager.getInstance().getServerAddress(), true, false);
		// An empty key leaves any earlier "local_lsik" value in place instead of overwriting it.
		if (key.length() > 0) {
			PrefStore.putString(activity, "local_lsik", key, password);
		}
	}

	private static TelephonyManager getTelephonyManager() {
		return sContext == null ? null : (TelephonyManager) sContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * Throws when init has not run, and the callers turn that into "" or 0.
	 */
	private static PackageInfo getPackageInfo() throws Exception {
		return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
	}

	private static String getVersionName() {
		try {
			return getPackageInfo().versionName;
		} catch (Exception e) {
			return "";
		}
	}

	private static int getVersionCode() {
		try {
			return getPackageInfo().versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private static String hash(String value) {
		try {
			// A null value is hashed as "" instead of throwing.
			byte[] d = MessageDigest.getInstance("SHA-1").digest((value == null ? "" : value).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
