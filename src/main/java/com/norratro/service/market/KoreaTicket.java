package com.norratro.service.market;

import com.norratro.service.ServiceManager;

public class KoreaTicket extends AmTicket {

    @Override
    public int getRegion() {
        return 10;
    }

    @Override
    public String getRegionString() {
        return "kg";
    }

    /**
     * Two names separated by one space, in the same form as the other ticket classes.
     */
    @Override
    public String getAvatarPackage() {
        return "com.norratro.gamecenterkr com.norratro.gamecenteram.GGeeGamecenter";
    }

    @Override
    public String resolveUrl(String pkg, String campaignId) {
        return "market://search?q=Example+Publisher&c=apps";
    }

    @Override
    public String getAvatarPlatformAppId() {
        return "ggee-ticket-kg";
    }

    /**
     * Returns the payment error URL base as is, with no market path appended, unlike AmTicket.
     */
    @Override
    public String[] getSocialUrls() {
        String martUrl = ServiceManager.getInstance().getPaymentErrorUrl();
        String[] urls = new String[]{martUrl};
        return urls;
    }

    @Override
    public String getOriginalMarketUrl() {
        return "YOUR_SENDER_ID_KG";
    }
    
    
}
