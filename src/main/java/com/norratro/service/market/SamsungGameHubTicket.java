package com.norratro.service.market;

import android.content.Context;

/**
 * Extends GgTicket, so the VIEW launch-query renaming and the sign-in page are inherited.
 */
public class SamsungGameHubTicket extends GgTicket {

    @Override
    public int getRegion() {
        return 5;
    }

    @Override
    public String getSupportEmailAddress() {
        return "ticket_type=samsung";
    }

    @Override
    public String getJacketUrl() {
        return "gamehub";
    }

    @Override
    public String getStoreName() {

        return "http://portal.example/gamehub/index.html?id=";
    }

    /**
     * Unlike GgTicket, this link uses pkg. Keep its prefix in step with getStoreName.
     */
    @Override
    public String resolveAppName(Context c, String pkg) {
        return "http://portal.example/gamehub/index.html?id=" + pkg;
    }


    @Override
    public String getOriginalMarketUrl() {
        return "";
    }


    @Override
    public String getRegionString() {
        return "gs";
    }

    @Override
    public String getAvatarPlatformAppId() {
        return "ggee-ticket-gs";
    }    

    @Override
    public String getAvatarPackage() {
        return "com.norratro.gamecentergs com.norratro.gamecenteram.GGeeGamecenter";
    }

    @Override
    public String resolveUrl(String pkg, String campaignId) {
        return "http://portal.example/gamehub/index.html";
    }

    /**
     * Reports itself disabled and in test mode, the opposite of GgTicket.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public boolean isTestMode() {
        return true;
    }
}
