package com.norratro.service.market;

import android.content.Context;

/**
 * Region 3 with region string "ga", and getAvatarPlatformAppId ends in the same "ga".
 */
public class AmazonService extends GgTicket {
	@Override
	public int getRegion() {
		int val = 3;
		return val;
	}
	@Override
	public String getJacketUrl() {
		return "Amazon Appstore";
	}

	@Override
	public String getStoreName() {
		return "http://www.amazon.com/gp/mas/dl/android?p=";
	}

	/**
	 * getStoreName's prefix followed by the package name; appId is ignored.
	 */
	@Override
	public String resolveAppName(Context context, String appId) {
		String info = "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
		return info;
	}

	@Override
	public String getOriginalMarketUrl() {
		return "";
	}
	
	@Override
	public String getRegionString() {
		return "ga";
	}
	
	@Override
	public String getAvatarPackage() {
		// A package name and a class name separated by one space.
		return "com.norratro.gamecenteramazon com.norratro.gamecenteramazon.GGeeGamecenter";
	}
	
	/**
	 * arg1 becomes the package parameter; arg2 is ignored.
	 */
	@Override
	public String resolveUrl(String arg1, String arg2) {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + arg1 + "&showAll=1";
	}

	@Override
	public String getAvatarPlatformAppId() {
		return "ggee-ticket-ga";
	}

}
