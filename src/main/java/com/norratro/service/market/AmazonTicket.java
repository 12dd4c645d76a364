package com.norratro.service.market;

import android.content.Context;

/**
 * Amazon Appstore variant of AmTicket. The launch query, intent and avatar settings are inherited.
 */
public class AmazonTicket extends AmTicket {

    @Override
    public int getRegion() {
        return 11;
    }

    @Override
    public String getJacketUrl() {
        return "Amazon Appstore";
    }

    @Override
    public String getStoreName() {
        return "http://www.amazon.com/gp/mas/dl/android?p=";
    }

    @Override
    public String resolveAppName(Context c, String pkg) {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + c.getPackageName();
    }


    @Override
    public String getOriginalMarketUrl() {
        return "";
    }


    @Override
    public String getRegionString() {
        return "ja";
    }

    @Override
    public String getAvatarPackage() {
        return "com.norratro.gamecenteramazon com.norratro.gamecenteramazon.GGeeGamecenter";
    }

    /**
     * Unlike resolveAppName, this link is built from pkg rather than the running app's package
     * name.
     */
    @Override
    public String resolveUrl(String pkg, String campaignId) {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + pkg + "&showAll=1";

    }

    @Override
    public String getAvatarPlatformAppId() {
        return "ggee-ticket-ja";
    }
}
