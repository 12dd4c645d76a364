package com.norratro.service.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.utils.android.RuntimeLog;

/**
 * Used for service type 0 and as the base of several services. Unsupported getters log an error
 * and return "" or false, but getIntentExtra and getSocialUrls return null.
 */
public class DefaultService extends BaseMarketService {

	@Override
	public int getRegion() {
		int val = 0;
		return val;
	}
	
	@Override
	public String getJacketUrl() {
        RuntimeLog.e("******************* not support *****************");
		return "";	
	}
	
	@Override
	public String getPaymentErrorUrl(){
        RuntimeLog.e("******************* not support *****************");
	    return "";
	}
	
	@Override
	public String getSocialGameHost() {
        RuntimeLog.e("******************* not support *****************");
	    return "";
	}
	
	@Override
	public String getSocialGameApiUrl() {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}

	@Override
	public String getRegionString() {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}
	
	@Override
	public String getIntentExtra(Intent intent, String name) {
        RuntimeLog.e("******************* not support *****************");
		return null;
	}
	
	@Override
	public String getAvatarPackage() {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}

	/**
	 * Same text as the URI scheme built in createIntent.
	 */
	@Override
	public String getAvatarPlatformAppId() {
		return "gmogame";
	}

	@Override
	public String resolveAppName(Context context, String appId) {
		String info = "http://portal-a.example/app/" + appId + "/" ;
		return info;
	}
	
	@Override
	public String resolveUrl(String arg1, String arg2) {
        RuntimeLog.e("******************* not support *****************");
		return "";
	}

	@Override
	public String[] getSocialUrls() {
        RuntimeLog.e("******************* not support *****************");
        return null;
	}

	@Override
	public boolean isAvatarEnabled() {
        RuntimeLog.e("******************* not support *****************");
		return false;
	}
	
	@Override
	public String getOriginalMarketUrl() {
		return "";
	}
	
	@Override
	public boolean isEnabled() {
		return true;
	}

	@Override
	public boolean isTestMode() {
		return false;
	}

	@Override
	public Intent createIntent(String appId) {
		String uriStr = "gmogame://ticket";
		if (appId != null && appId.length() != 0) {
			uriStr = uriStr + "?id=" + appId;
		}
		
		// The action string equals Intent.ACTION_MAIN.
		Intent intent = new Intent("android.intent.action.MAIN", Uri.parse(uriStr));
		if (appId != null && appId.length() != 0) {
			intent.putExtra("appid", appId);
		}		
		return intent;
	}
}
