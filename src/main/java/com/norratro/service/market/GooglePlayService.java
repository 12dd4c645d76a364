/*
 * DefaultService variant that reports region 2. Its share link uses the running app's package
 * name, its find-more link ignores both arguments, and its server address is the index-2 market
 * root plus the API path.
 */
package com.norratro.service.market;

import android.content.Context;

import com.norratro.service.ServiceEndpoints;

public class GooglePlayService extends DefaultService {
	@Override
	public int getRegion() {
		int val = 2;
		return val;
	}
	@Override
	public String getShareUrl(Context context, String appId) {
		return "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	}

	@Override
	public String getFindMoreGameUrl(String pkg, String appId) {
		return "http://portal-b.example/global/view/top/index.html";
	}
	
	@Override
	public String getServerAddress() {
		return ServiceEndpoints.getInstance().getMarket(2) + "app/1.0.0/api";
	}
}
