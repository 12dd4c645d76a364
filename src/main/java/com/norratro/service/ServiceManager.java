/*
 * Holds one process-wide ServiceConfig, chosen by an integer service type, and answers every
 * ServiceConfig query by forwarding it to that choice. The singleton starts on DefaultService
 * because its constructor calls setServiceType(0), and later setServiceType calls swap the
 * delegate. Each forwarding method starts from a fallback value and replaces it with the
 * delegate's answer, then logs that answer. On any exception it logs the error and returns the
 * fallback, and this includes the NullPointerException thrown when there is no delegate. An app id
 * string is kept alongside for ServiceUrls to read.
 */
package com.norratro.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.GgeeSdk;
import com.norratro.service.market.AmTicket;
import com.norratro.service.market.AmTicketAlt;
import com.norratro.service.market.AmazonService;
import com.norratro.service.market.AmazonTicket;
import com.norratro.service.market.AmazonTicketAlt;
import com.norratro.service.market.DefaultService;
import com.norratro.service.market.GameBoxService;
import com.norratro.service.market.GgTicket;
import com.norratro.service.market.GooglePlayService;
import com.norratro.service.market.KakaoTicket;
import com.norratro.service.market.KoreaTicket;
import com.norratro.service.market.SamsungGameHubTicket;
import com.norratro.utils.android.RuntimeLog;

public class ServiceManager implements ServiceConfig {

    /**
     * Created during class initialization, so getInstance never returns null and setServiceType(0)
     * has already run before any caller sees the instance.
     */
    private static ServiceManager instance = new ServiceManager();

    private ServiceConfig service = null;
    /**
     * Starts empty rather than null, so URL builders that append it produce an empty segment until
     * setAppId stores something else.
     */
    private String appId = "";

    /**
     * Needs no service type. Only an exact package-name match returns false, and any other name
     * returns true. Any exception, such as one from a null Context, also returns true, because the
     * catch leaves ret at its initial value.
     */
    public static boolean isNotVividLauncher(Context c) {
        boolean ret = true;
        try {
            if (c.getPackageName().equals("com.acrodea.vividruntime.launcher")) {
                ret = false;
            }
        } catch (Exception e) {
        }
        return ret;
    }
    
    public static ServiceManager getInstance() {
        return instance;
    }

    private ServiceManager() {
        service = null;
        appId = "";
        setServiceType(0);
    }

    /**
     * Each call builds a fresh delegate object and drops the reference to the previous one, even
     * when the type is unchanged.
     */
    public void setServiceType(int type) {
        RuntimeLog.d("set service:" + type);
        // Java requires case labels to be distinct constant expressions, so none of the GgeeSdk
        // ids used here can equal 0, 999 or each other. Example: type 999 installs
        // GooglePlayService, whose getRegion then answers 2 through this manager.
        switch (type) {
            case 0:
                service = new DefaultService();
                break;
            case GgeeSdk.SERVICE_ID_JAPAN:
                service = new AmTicket();
                break;
            case GgeeSdk.SERVICE_ID_GLOBAL:
                service = new GgTicket();
                break;            
            case GgeeSdk.SERVICE_ID_AMAZON:
                service = new AmazonService();
                break;
            case GgeeSdk.SERVICE_ID_GAMEBOX:
                service = new GameBoxService();
                break;
            case GgeeSdk.SERVICE_ID_SAMSUNG:
                service = new SamsungGameHubTicket();
                break;
            case GgeeSdk.SERVICE_ID_JAPAN_SOCIAL:
                service = new AmTicketAlt();
                break;
            case GgeeSdk.SERVICE_ID_KOREA:
                service = new KoreaTicket();
                break;
            case GgeeSdk.SERVICE_ID_JAPAN_AMAZON:
                service = new AmazonTicket();
                break;
            case GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL:
                service = new AmazonTicketAlt();
                break;
            case GgeeSdk.SERVICE_ID_KOREA_KAKAO:
                service = new KakaoTicket();
                break;
            case 999:
                service = new GooglePlayService();
                break;
            // A type not listed above clears the delegate instead of keeping the old one. From
            // then on getMarketName returns "", isJacket false, getRegion 0 and createIntent null,
            // each after logging the exception.
            default:
                service = null;
                break;
        }
    }

    /**
     * Only logs; the Context is never read.
     */
    public void storeServiceInfo(Context cnt) {
        RuntimeLog.d("storeServiceInfo");
    }
    
    /**
     * No validation is done. A stored null appears as the text null wherever ServiceUrls appends
     * the app id.
     */
    public void setAppId(String appid) {
        RuntimeLog.d("setAppid:" + appid);
        this.appId = appid;
    }

    public String getAppId() {
        return this.appId;
    }
    
    @Override
    public String getMarketName() {
        // The fallback "" is what callers get if the delegate is null or throws. The debug log
        // runs only after a successful call, so a failure leaves just the error log.
        String info = "";
        try {
            info = service.getMarketName();
            RuntimeLog.d("getMarketName:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getServerAddress() {
        String info = "";
        try {
            info = service.getServerAddress();
            RuntimeLog.d("getServerAddress:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getLoginUrl() {
        String info = "";
        try {
            info = service.getLoginUrl();
            RuntimeLog.d("getLoginUrl:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getAccountUrl() {
        String info = "";
        try {
            info = service.getAccountUrl();
            RuntimeLog.d("getAccountUrl:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getTicketDataDirectory() {
        String info = "";
        try {
            info = service.getTicketDataDirectory();
            RuntimeLog.d("getTicketDataDirectory:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getTicketAddPostData(Intent intent, String name) {
        String info = "";
        try {
            // A null from the delegate passes straight through, because no exception occurs. Under
            // DefaultService this returns null, logged as getTicketAddPostData:null, instead of
            // the "" fallback.
            info = service.getTicketAddPostData(intent, name);
            RuntimeLog.d("getTicketAddPostData:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getFindMoreGamePackage() {
        String info = "";
        try {
            info = service.getFindMoreGamePackage();
            RuntimeLog.d("getFindMoreGamePackage:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getScheme() {
        String info = "";
        try {
            info = service.getScheme();
            RuntimeLog.d("getScheme:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }


    @Override
    public String resolveAlias(String alias) {
        String info = "";
        try {
            // Under DefaultService, GameBoxService or GooglePlayService this reaches
            // BaseMarketService.resolveAlias, whose alias.equals throws on a null alias. The catch
            // here turns that into "".
            info = service.resolveAlias(alias);
            RuntimeLog.d("getCommonAppDir:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getFindMoreGameUrl(String pkg, String appId) {
        String info = "";
        try {
            info = service.getFindMoreGameUrl(pkg, appId);
            RuntimeLog.d("getFindMoreGameUrl:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String[] getOldCookieUrls() {
        // The fallback is null, not an empty array. Under DefaultService the delegate returns
        // null, the for-each loop then throws a NullPointerException, the catch logs it, and the
        // caller still receives null.
        String info[] = null;
        try {
            info = service.getOldCookieUrls();
            for (String msg : info) {
                RuntimeLog.d("getOldCookieUrl:" + msg);
            } 
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public boolean isAvatarEnabled() {
        boolean info = false;
        try {
            info = service.isAvatarEnabled();
            RuntimeLog.d("getIsRoTrial:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public int getRegion() {
        // 0 is both the fallback and DefaultService's own region, so a 0 result alone does not
        // show whether a delegate answered.
        int info = 0;
        try {
            info = service.getRegion();
            RuntimeLog.d("getServiceId:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;
    }

    @Override
    public String getMarketSearchBase() {
        String info = "";
        try {
            info = service.getMarketSearchBase();
            RuntimeLog.d("getMarketSearchBase:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;    
    }

    @Override
    public String getShareUrl(Context context, String appId) {
        String info = "";
        try {
            info = service.getShareUrl(context, appId);
            RuntimeLog.d("getShareUrl:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;    
    }

    @Override
    public String getAddDefaultQuery(){
        String info = "";
        try {
            info = service.getAddDefaultQuery();
            RuntimeLog.d("getAddDefaultQuery:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;    
    }

    @Override
    public boolean isJacket() {
        boolean info = false;
        try {
            info = service.isJacket();
            RuntimeLog.d("isjacket:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;    
    }

    @Override
    public boolean isPaypal() {
        boolean info = false;
        try {
            info = service.isPaypal();
            RuntimeLog.d("isPaypal:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;    
    }

    @Override
    public String getC2dmSenderId(){
        String info = "";
        try {
            info = service.getC2dmSenderId();
            RuntimeLog.d("getC2dmSenderId:" + info);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return info;    
    }

    @Override
    public Intent createIntent(String appId) {
        // Returns null when the delegate is missing or throws. Under DefaultService a null or
        // empty appId still yields an intent, just without the id query or the appid extra.
        Intent intent = null;
        try {
            intent = service.createIntent(appId);
            RuntimeLog.d("getLaunchIntent:" + intent);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return intent;
    }
}
