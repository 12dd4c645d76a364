package com.norratro.service;

import android.content.Context;
import android.content.Intent;

public interface ServiceConfig {
    public int getRegion();

    public String getOriginalMarketUrl();

    public String getJacketUrl();

    public String[] getSocialUrls();

    public String getSocialGameApiUrl();

    public String getSocialGameHost();

    public String getSupportEmailAddress();

    public String getAvatarPackage();

    public String getAvatarPlatformAppId();

    public String getPaymentErrorUrl();

    public Intent createIntent(String url);

    public String resolveAppName(Context context, String appName);

    public String getIntentExtra(Intent intent, String key);

    public String resolveUrl(String url, String action);

    public String getStoreName();

    public String getRegionString();

    public boolean isEnabled();

    public boolean isTestMode();

    public abstract String resolveAlias(String alias);

    public boolean isAvatarEnabled();
}
