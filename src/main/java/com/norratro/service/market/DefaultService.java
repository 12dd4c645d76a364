/*
 * Fallback ServiceConfig that reports region 0 and builds its share link and launch intent from
 * the app id. BaseMarketService supplies the default query, the search prefix and alias
 * resolution.
 */
package com.norratro.service.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.utils.android.RuntimeLog;

/**
 * Used for service type 0 and as the base of several services. Unsupported getters log an error
 * and return "" or false, but getTicketAddPostData and getOldCookieUrls return null.
 */
public class DefaultService extends BaseMarketService {

	@Override
	public int getRegion() {
		int val = 0;
		return val;
	}
	
	@Override
	public String getMarketName() {
        RuntimeLog.e("******************* not support *****************");
		return "";	
	}
	
	@Override
	public String getServerAddress(){
        RuntimeLog.e("******************* not support *****************");
	    return "";
	}
	
	@Override
	public String getLoginUrl() {
        RuntimeLog.e("******************* not support *****************");
	    return "";
	}
	
	@Override
	public String getAccountUrl() {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}

	@Override
	public String getTicketDataDirectory() {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}
	
	@Override
	public String getTicketAddPostData(Intent intent, String name) {
        RuntimeLog.e("******************* not support *****************");
		return null;
	}
	
	@Override
	public String getFindMoreGamePackage() {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}

	@Override
	public String getScheme() {
		// The same scheme name begins the URI that createIntent builds.
		return "gmogame";
	}

	@Override
	public String getShareUrl(Context context, String appId) {
		// appId is inserted as is, so a null id puts the text null in the path.
		return "http://portal-a.example/app/" + appId + "/";
	}
	
	@Override
	public String getFindMoreGameUrl(String pkg, String appId) {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}

	@Override
	public String[] getOldCookieUrls() {
        RuntimeLog.e("******************* not support *****************");
        return null;
	}

	@Override
	public boolean isAvatarEnabled() {
        RuntimeLog.e("******************* not support *****************");
		return false;
	}
	
	@Override
	public String getC2dmSenderId() {
		return "";
	}
	
	@Override
	public boolean isJacket() {
		// Unlike the unsupported getters, this answers true without logging, and GameBoxService
		// and GooglePlayService inherit it.
		return true;
	}

	@Override
	public boolean isPaypal() {
		return false;
	}

	@Override
	public Intent createIntent(String appId) {
		String uriStr = "gmogame://ticket";
		// Null and empty appId are treated alike: the URI stays bare and no extra is set. Example:
		// appId "A7" appends "?id=A7" to the URI and adds an appid extra of "A7". The id is not
		// URL-encoded.
		if (appId != null && appId.length() != 0) {
			uriStr = uriStr + "?id=" + appId;
		}
		
		// The action string equals Intent.ACTION_MAIN, and the parsed URI becomes the intent's
		// data.
		Intent intent = new Intent("android.intent.action.MAIN", Uri.parse(uriStr));
		if (appId != null && appId.length() != 0) {
			intent.putExtra("appid", appId);
		}		
		return intent;
	}
}
