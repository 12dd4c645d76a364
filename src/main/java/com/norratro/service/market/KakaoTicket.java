/*
 * Reuses the KoreaTicket settings with region 14 and its own data directory and scheme. The server
 * address sits under the market host's app/am/1.0.0/ path, and the login URL registers through the
 * kakao API with the app id.
 */
package com.norratro.service.market;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;

/**
 * kakao用チケット情報
 *
 */
public class KakaoTicket extends KoreaTicket {

    /**
     * コンストラクタ
     */
    public KakaoTicket() {
	}

	@Override
	public int getRegion() {
	    return 14;
	}

	@Override
	public String getServerAddress() {
		return ServiceEndpoints.getInstance().getMarket(2) + "app/am/1.0.0/";
	}    

    /**
     * Built on getServerAddress, so changing the server base also moves this address, e.g.
     * "<market>app/am/1.0.0/api/kakao/register/<appId>".
     */
    @Override
    public String getLoginUrl() {
        return getServerAddress() + "api/kakao/register/" + ServiceManager.getInstance().getAppId();
    }

    @Override
    public String getTicketDataDirectory() {
        return "kk";
    }

    @Override
    public String getScheme() {
        return "ggee-ticket-kk";
    }
    
    
}
