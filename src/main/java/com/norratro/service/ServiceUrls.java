/*
 * Builds service URLs by taking a root from the ServiceEndpoints singleton, picked by a small
 * integer index, and appending fixed path segments with no separator inserted. getPaymentPrefix
 * and getCircleTopUrl also append ServiceManager's stored app id, which is empty until setAppId
 * runs.
 */
package com.norratro.service;

public class ServiceUrls {
    public static String getApiRoot() {
        return ServiceEndpoints.getInstance().getMarket(2);
    }
    
    public static String getStoreRoot() {
        return ServiceEndpoints.getInstance().getStore(2);
    }
    
    public static String getJacketRoot() {
        return ServiceEndpoints.getInstance().getJacket(2);
    }
    
    public static String getLegacyJacketRoot() {
        return ServiceEndpoints.getInstance().getJacket(1);
    }
    
    public static String getPaymentPrefix() {
        return ServiceEndpoints.getInstance().getSocialGame(1) + ServiceManager.getInstance().getAppId();
    }
    
    public static String getApiPath() {
        return getApiRoot() + "app/1.0.0/api/";
    }
    
    public static String getUserNoUrl() {
        // Repeats the path literal from getApiPath instead of calling it, so the two must be
        // edited together to stay consistent.
        return getApiRoot() + "app/1.0.0/api/" + "user.getUserNo";
    }

    public static String getJacketViewUrl() {
        return getJacketRoot() + "jacket/1.0.0/view/";
    }
    
    public static String getSocialRedirectUrl() {
        return getJacketRoot() + "jacket/1.0.0/view/jacket/redirectToSocial.html";
    }
    
    public static String getCircleTopUrl() {
        return getJacketRoot() + "jacket/circle/top?app_id=" + ServiceManager.getInstance().getAppId();
    }

    public static String getMailSettingUrl() {
        return getJacketRoot() + "jacket/mailSetting";
    }
}
