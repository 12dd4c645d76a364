/*
 * Adapts AmTicket to region 10 with its own data directory, scheme, push sender id and find-more
 * links. Its old cookie URL is the ServiceManager server address itself.
 */
package com.norratro.service.market;

import com.norratro.service.ServiceManager;

public class KoreaTicket extends AmTicket {

    @Override
    public int getRegion() {
        return 10;
    }

    @Override
    public String getTicketDataDirectory() {
        return "kg";
    }

    @Override
    public String getFindMoreGamePackage() {
        // Holds a package name and a class name separated by one space.
        return "com.norratro.gamecenterkr com.norratro.gamecenteram.GGeeGamecenter";
    }

    @Override
    public String getFindMoreGameUrl(String pkg, String campaignId) {
        // A market: search URI, which the device's store app opens rather than a web page.
        return "market://search?q=Example+Publisher&c=apps";
    }

    @Override
    public String getScheme() {
        return "ggee-ticket-kg";
    }

    /**
     * Returns the server address as is, with no market path appended, unlike AmTicket.
     */
    @Override
    public String[] getOldCookieUrls() {
        return new String[]{ServiceManager.getInstance().getServerAddress()};
    }

    @Override
    public String getC2dmSenderId() {
        return "YOUR_SENDER_ID_KG";
    }
    
    
}
