/*
 * Supplies one store's settings to BaseMarketService: region 1, store name, share link, push
 * sender id, data directory, URL scheme, server and old cookie addresses, and feature flags. Most
 * methods return constants. The server-based URLs are read from ServiceEndpoints or the
 * ServiceManager singleton, so they depend on what those objects hold at call time.
 * getTicketAddPostData turns a gateway query string into a POST body, and createIntent builds the
 * relaunch intent; other store classes extend this one and override what differs.
 */
package com.norratro.service.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.service.QueryParams;

public class AmTicket extends BaseMarketService {

    public AmTicket() {
        super();
    }

    @Override
    public int getRegion() {
        return 1;
    }

    @Override
    public String getMarketName() {
        return "Google Play";
    }

    @Override
    public String getShareUrl(Context c, String pkg) {
        return "https://play.google.com/store/apps/details?id=" + c.getPackageName();
    }

    @Override
    public String getC2dmSenderId() {
        return "YOUR_SENDER_ID_AM";
    }

    @Override
    public String getTicketDataDirectory() {
        return "ticketloader";
    }

    @Override
    public String getScheme() {
        return "ggee-ticket";
    }

    @Override
    public String[] getOldCookieUrls() {
        return new String[]{ServiceEndpoints.getInstance().getMarket(2) + "app/am/1.0.0/"};
    }

    @Override
    public boolean isJacket() {
        return true;
    }

    /**
     * This path uses version 1.0.1, while getOldCookieUrls uses 1.0.0.
     */
    @Override
    public String getServerAddress() {
        return ServiceEndpoints.getInstance().getMarket(2) + "app/am/1.0.1/";
    }

    @Override
    public boolean isAvatarEnabled() {
        return false;
    }

    @Override
    public String getLoginUrl() {
        // Reads the server address from ServiceManager rather than calling getServerAddress here,
        // so the result follows whatever service ServiceManager returns.
        return ServiceManager.getInstance().getServerAddress() + "view/ticket/gateway.html";
    }

    @Override
    public String getAccountUrl() {
        return ServiceManager.getInstance().getServerAddress() + "view/ticket/accountTop.html";
    }

    @Override
    public String getTicketAddPostData(Intent intent, String source) {
        String ret = "";
        final QueryParams gatewayQuery = new QueryParams(source);
        // A session id wins over an email: lsik=abc with email=x gives sessionId=abc. The email is
        // used only when lsik is empty, and an empty string comes back when both are empty. Values
        // are appended without encoding.
        final String lsik = gatewayQuery.getValue("lsik", gatewayQuery.getDefaultKey());
        final String email = gatewayQuery.getValue("email", "YOUR_QUERY_KEY");
        if (lsik.length() > 0) {
            ret = "sessionId=" + lsik;
        } else if (email.length() > 0) {
            ret = "email=" + email;
        }
        return ret;
    }

    @Override
    public Intent createIntent(String source) {
        Intent retIntent = new Intent(Intent.ACTION_VIEW);
        retIntent.setData(Uri.parse(ServiceManager.getInstance().getScheme() + "://launch/" + source + '/'));
        retIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setFlags replaces every flag, so it must come first; swapping the two calls would leave
        // only FLAG_ACTIVITY_NEW_TASK.
        retIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return retIntent;
    }

    @Override
    public String getFindMoreGamePackage() {
        // Holds a package name and a class name separated by one space.
        return "com.norratro.gamecenteram com.norratro.gamecenteram.GGeeGamecenter";
    }

    @Override
    public String getFindMoreGameUrl(String pkg, String campaignId) {
        return "http://install.example/st/am/install/";
    }

    @Override
    public boolean isPaypal() {
        return false;
    }

}
