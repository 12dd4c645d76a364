/*
 * Adapts AmTicket to the Amazon Appstore with region 11, its store name, Amazon share and search
 * links, an empty push sender id, and its own data directory and scheme. Server, login, cookie and
 * post-data behaviour are inherited unchanged from AmTicket.
 */
package com.norratro.service.market;

import android.content.Context;

public class AmazonTicket extends AmTicket {

    @Override
    public int getRegion() {
        return 11;
    }

    @Override
    public String getMarketName() {
        return "Amazon Appstore";
    }

    @Override
    public String getMarketSearchBase() {
        return "http://www.amazon.com/gp/mas/dl/android?p=";
    }

    @Override
    public String getShareUrl(Context c, String pkg) {
        // Uses the same prefix as getMarketSearchBase; keep the two in step.
        return "http://www.amazon.com/gp/mas/dl/android?p=" + c.getPackageName();
    }


    @Override
    public String getC2dmSenderId() {
        return "";
    }


    @Override
    public String getTicketDataDirectory() {
        return "ja";
    }

    @Override
    public String getFindMoreGamePackage() {
        return "com.norratro.gamecenteramazon com.norratro.gamecenteramazon.GGeeGamecenter";
    }

    /**
     * Unlike getShareUrl, this link is built from pkg rather than the running app's package
     * name.
     */
    @Override
    public String getFindMoreGameUrl(String pkg, String campaignId) {
        return "http://www.amazon.com/gp/mas/dl/android?p=" + pkg + "&showAll=1";

    }

    @Override
    public String getScheme() {
        return "ggee-ticket-ja";
    }
}
