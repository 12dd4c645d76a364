/*
 * Declares what a service configuration must supply: a region number; sender, market and scheme
 * identifiers; account, login, share and game URLs; builders for intents and ticket post data; a
 * ticket data directory; alias resolution; and the feature flags isJacket, isPaypal and
 * isAvatarEnabled.
 */
package com.norratro.service;

import android.content.Context;
import android.content.Intent;

public interface ServiceConfig {
    public int getRegion();

    public String getC2dmSenderId();

    public String getMarketName();

    public String[] getOldCookieUrls();

    public String getAccountUrl();

    public String getLoginUrl();

    public String getAddDefaultQuery();

    public String getFindMoreGamePackage();

    public String getScheme();

    public String getServerAddress();

    public Intent createIntent(String url);

    public String getShareUrl(Context context, String appId);

    public String getTicketAddPostData(Intent intent, String source);

    public String getFindMoreGameUrl(String pkg, String appId);

    public String getMarketSearchBase();

    public String getTicketDataDirectory();

    public boolean isJacket();

    public boolean isPaypal();

    public abstract String resolveAlias(String alias);

    public boolean isAvatarEnabled();
}
