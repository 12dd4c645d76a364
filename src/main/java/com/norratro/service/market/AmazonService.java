package com.norratro.service.market;

import android.content.Context;

/**
 * Region 3 with ticket data directory "ga", and getScheme ends in the same "ga".
 */
public class AmazonService extends GgTicket {
	@Override
	public int getRegion() {
		int val = 3;
		return val;
	}
	@Override
	public String getMarketName() {
		return "Amazon Appstore";
	}

	@Override
	public String getMarketSearchBase() {
		return "http://www.amazon.com/gp/mas/dl/android?p=";
	}

	/**
	 * getMarketSearchBase's prefix followed by the package name; appId is ignored.
	 */
	@Override
	public String getShareUrl(Context context, String appId) {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + context.getPackageName();
	}

	@Override
	public String getC2dmSenderId() {
		return "";
	}
	
	@Override
	public String getTicketDataDirectory() {
		return "ga";
	}
	
	@Override
	public String getFindMoreGamePackage() {
		// A package name and a class name separated by one space.
		return "com.norratro.gamecenteramazon com.norratro.gamecenteramazon.GGeeGamecenter";
	}
	
	/**
	 * pkg becomes the package parameter; appId is ignored.
	 */
	@Override
	public String getFindMoreGameUrl(String pkg, String appId) {
		return "http://www.amazon.com/gp/mas/dl/android?p=" + pkg + "&showAll=1";
	}

	@Override
	public String getScheme() {
		return "ggee-ticket-ga";
	}

}
