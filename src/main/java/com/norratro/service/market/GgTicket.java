/*
 * Supplies region 2 store settings to BaseMarketService, close to AmTicket but with a
 * ticket_type=am default query, a sign-in login page, avatars on, and old cookie URLs under the
 * old market host. getTicketAddPostData builds the POST body in one of two ways. For a VIEW intent
 * it appends the launch URI's query with renamed keys; otherwise it adds the email and member code
 * from the gateway query. URLs based on the server address are read through the ServiceManager
 * singleton.
 */
package com.norratro.service.market;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.service.QueryParams;

public class GgTicket extends BaseMarketService {

    /**
     * Key prefixes shared by the launch-query rename and the gateway branch, so both branches send
     * the same email= key.
     */
    private static final String EMAIL_QUERY = "email=";
    private static final String MEMBER_CODE_QUERY = "member_code=";

    @Override
    public int getRegion() {
        return 2;
    }

    @Override
    public String getAddDefaultQuery() {
        return "ticket_type=am";
    }

    @Override
    public String getMarketName() {
        return "Google Play";
    }

    @Override
    public String getShareUrl(final Context c, final String pkg) {
        return "https://play.google.com/store/apps/details?id=" + c.getPackageName();
    }

    @Override
    public String getC2dmSenderId() {
        return "YOUR_SENDER_ID_GG";
    }

    @Override
    public String getTicketDataDirectory() {
        return "gg";
    }

    @Override
    public String getScheme() {
        return "ggee-ticket-gg";
    }

    /**
     * A new one-element array is built on each call. It is based on getOldMarket, while
     * getServerAddress uses getMarket.
     */
    @Override
    public String[] getOldCookieUrls() {
        return new String[]{ServiceEndpoints.getInstance().getOldMarket(2) + "app/gs/1.0.0/"};
    }

    @Override
    public boolean isJacket() {
        return true;
    }

    @Override
    public String getServerAddress() {
        return ServiceEndpoints.getInstance().getMarket(2) + "app/gs/1.0.0/";
    }

    @Override
    public String getLoginUrl() {
        return ServiceManager.getInstance().getServerAddress() + "view/ticket/signIn.html";
    }

    @Override
    public String getAccountUrl() {
        return ServiceManager.getInstance().getServerAddress() + "view/ticket/accountTop.html";
    }

    @Override
    public String getTicketAddPostData(final Intent intent, final String source) {
        String ret = "";
        final QueryParams gatewayQuery = new QueryParams(source);
        final String lsik = gatewayQuery.getValue("lsik", gatewayQuery.getDefaultKey());
        // The session id always leads the body when present. Each later part is joined with & only
        // if something precedes it, so the body never starts with &.
        if (lsik.length() > 0) {
            ret = "sessionId=" + lsik;
        }

        // The intent action alone picks the branch, so a VIEW intent never adds the gateway email
        // or member code.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final String data = intent.getData().getQuery();
            // getQuery is null when the launch URI has no query, and then only the session id, if
            // any, is sent.
            if (data != null) {
                // Rename the launch query keys to the ones the ticket page expects
                String dataJoin = data.replaceAll("(^|&)id=", "$1" + EMAIL_QUERY)
                        .replaceAll("(^|&)p=", "$1password=");
                // The (^|&) anchor renames whole keys only, so uid=5 stays as it is. Example:
                // lsik=abc with query id=a@b&p=pw&x=1 gives
                // sessionId=abc&email=a@b&password=pw&x=1.
                if (ret.length() > 0) {
                    ret = ret + "&";
                }
                ret = ret + dataJoin;
            }
        } else {
            final String email = gatewayQuery.getValue("email", "YOUR_QUERY_KEY");
            final String mcode = gatewayQuery.getValue("member_code", "YOUR_QUERY_KEY");
            if (email.length() > 0) {
                if (ret.length() > 0) {
                    ret = ret + "&";
                }
                ret = ret + EMAIL_QUERY + email;
            }
            // Present values are added in order: all three give sessionId=s&email=e&member_code=m,
            // while only a member code gives member_code=m.
            if (mcode.length() > 0) {
                if (ret.length() > 0) {
                    ret = ret + "&";
                }
                ret = ret + MEMBER_CODE_QUERY + mcode;
            }
        }
        return ret;
    }

    @Override
    public Intent createIntent(final String source) {
        final Intent retIntent = new Intent(Intent.ACTION_VIEW);
        retIntent.setData(Uri.parse(ServiceManager.getInstance().getScheme() + "://launch/" + source + '/'));
        retIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        retIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return retIntent;
    }

    @Override
    public String getFindMoreGamePackage() {
        return "com.norratro.gamecenterglobal com.norratro.gamecenterglobal.GGeeGamecenter";
    }

    @Override
    public String getFindMoreGameUrl(final String pkg, final String campaignCode) {
        return "http://portal.example/global/view/top/index.html";
    }

    @Override
    public boolean isPaypal() {
        return false;
    }

    @Override
    public boolean isAvatarEnabled() {
        // Avatars are on here, unlike in AmTicket.
        return true;
    }
}
