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
	public int getServiceType() {
	    return 14;
	}

	/**
	 * Pins version 1.0.0 where AmTicket uses 1.0.1.
	 */
	@Override
	public String getJacketUrl() {
		return ServiceEndpoints.getInstance().getMarket(2) + "app/am/1.0.0/";
	}    

    /**
     * Built on getJacketUrl, so changing the jacket path also moves this address, e.g.
     * "<market>app/am/1.0.0/api/kakao/register/<appId>".
     */
    @Override
    public String getSocialGameHost() {
        return getJacketUrl() + "api/kakao/register/" + ServiceManager.getInstance().getAppId();
    }

    @Override
    public String getRegionString() {
        return "kk";
    }

    @Override
    public String getAvatarPlatformAppId() {
        return "ggee-ticket-kk";
    }
    
    
}
