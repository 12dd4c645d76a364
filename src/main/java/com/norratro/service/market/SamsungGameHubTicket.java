/*
 * Reconfigures GgTicket for region 5 under the gamehub name, with a samsung ticket type, gamehub
 * share and find-more links, an empty push sender id, its own data directory and scheme, jacket
 * off and PayPal on. Post data, login, server address and intent building are inherited from
 * GgTicket.
 */
package com.norratro.service.market;

import android.content.Context;

public class SamsungGameHubTicket extends GgTicket {

    @Override
    public int getRegion() {
        return 5;
    }

    @Override
    public String getAddDefaultQuery() {
        // Replaces the ticket_type=am value set by GgTicket.
        return "ticket_type=samsung";
    }

    @Override
    public String getMarketName() {
        return "gamehub";
    }

    @Override
    public String getMarketSearchBase() {

        return "http://portal.example/gamehub/index.html?id=";
    }

    /**
     * Unlike GgTicket, this link uses pkg. Keep its prefix in step with getMarketSearchBase.
     */
    @Override
    public String getShareUrl(Context c, String pkg) {
        // For example, pkg com.a gives ...index.html?id=com.a.
        return "http://portal.example/gamehub/index.html?id=" + pkg;
    }


    @Override
    public String getC2dmSenderId() {
        return "";
    }


    @Override
    public String getTicketDataDirectory() {
        return "gs";
    }

    @Override
    public String getScheme() {
        return "ggee-ticket-gs";
    }    

    @Override
    public String getFindMoreGamePackage() {
        return "com.norratro.gamecentergs com.norratro.gamecenteram.GGeeGamecenter";
    }

    @Override
    public String getFindMoreGameUrl(String pkg, String campaignId) {
        // A fixed portal page with no id query.
        return "http://portal.example/gamehub/index.html";
    }

    /**
     * Reports itself without the jacket and with PayPal, the opposite of GgTicket.
     */
    @Override
    public boolean isJacket() {
        return false;
    }

    @Override
    public boolean isPaypal() {
        return true;
    }
}
