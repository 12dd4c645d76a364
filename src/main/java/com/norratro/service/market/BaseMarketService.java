/*
 * Abstract base for ServiceConfig implementations that supplies an empty default query, a
 * market-scheme search prefix and alias resolution.
 */
package com.norratro.service.market;

import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceConfig;
import com.norratro.service.ServiceEndpoints;

public abstract class BaseMarketService implements ServiceConfig {

	
	public BaseMarketService() {
	}

	@Override
	public String getAddDefaultQuery() {
		return "";
	}

	@Override
	public String getMarketSearchBase() {
		return "market://details?id=";
	}

	@Override
	public String resolveAlias(String alias) {
		// "avatar" maps to the avatar app's folder under ticketDir and "rootdir" maps to ticketDir
		// itself. Any other alias gives "", and a null alias throws.
		String ticketDir = ServiceConstants.ggeeDir + "a/" + ServiceEndpoints.getInstance().getRegionString() + "/";
		String info = "";
		if(alias.equals("avatar")) {
			info = ticketDir + ServiceEndpoints.getInstance().getAvatarPlatformAppId() + "/";
		} else if(alias.equals("rootdir")) {
			info = ticketDir;
		}
		return info;
	}
	
}
