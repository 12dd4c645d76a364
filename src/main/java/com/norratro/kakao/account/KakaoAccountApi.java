/*
 * Handles the account calls for the Kakao login flow. login posts the external user number, the
 * stored access token and two identifiers from UniqueIdUtil to the login URL. When the reply's
 * "stat" is "ok", it records the app user number, stores a landing URL that carries that number,
 * and installs session, language and service-id cookies in the WebView cookie store. resign and
 * getUserId post to URLs built from the server address and app ID, and resign sends the app user
 * number that login stored. All three go through request, which returns the UTF-8 body of a 2xx
 * reply, or "" on any failure.
 */
package com.norratro.kakao.account;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.SessionCookieUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class KakaoAccountApi {

    /**
     * Returns the raw response whatever its content, so callers get "" on a network failure and
     * the unparsed body even when "stat" is not "ok". The user number, URL and cookies are updated
     * only on an "ok" reply.
     */
    public static String login(Context context) {
        RuntimeLog.d("start login");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        Map<String, String> param = new HashMap<String, String>();
        param.put("externalUserNo", KakaoUserStore.getInstance().getExternalUserNo());
        param.put("accessToken", KakaoClientHolder.loadAccessToken(context));
        // Both keys are built at run time by deleting a filler character from the literal, so the
        // key sent differs from the literal text.
        param.put("ibmbebib".replace("b",""), UniqueIdUtil.getUniqueID(context));
        param.put("itmtstit".replace("t",""), UniqueIdUtil.getIMSI(tm));

        String loginUrl = ServiceManager.getInstance().getLoginUrl();
        String response = request(context, loginUrl, param);
        String res = "";
        try {
            // request never returns null, so an empty string here means the call failed or the
            // status was not 2xx, and parsing is skipped.
            if (response.length() != 0) {
                res = response;
                JSONObject json = new JSONObject(res);
                if (json.getString("stat").equals("ok")) {
                    KakaoUserStore.getInstance().setAppUserNo(json.getString("appUserNo"));//app_user_no
                    
                    try {
                        String url = json.getString("url");
                        if (url.contains("?")) {
                            url += "&";
                        } else {
                            url += "?";
                        }
                        url += "app_user_no=" + KakaoUserStore.getInstance().getAppUserNo();
                        KakaoUserStore.getInstance().setUrl(url);
                    } catch (Exception e) {
                        // 何もしない=必須ではない。
                    }
                    
                    setCookies(context, json);
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("json error", e);
        }
        return response;
    }

    /**
     * Returns true only when the reply parses and its "stat" is "ok". An empty reply, a parse
     * error or any other stat gives false.
     */
    public static boolean resign(Context context) {
        RuntimeLog.d("start resign");
        String resignUrl = ServiceManager.getInstance().getServerAddress() + 
                "api/kakao/withdrawal/" + ServiceManager.getInstance().getAppId();
        
        Map<String, String> param = new HashMap<String, String>();
        param.put("accessToken", KakaoClientHolder.loadAccessToken(context));
        param.put("appUserNo", KakaoUserStore.getInstance().getAppUserNo());
        
        String response = request(context, resignUrl, param);
        try {
            if (response.length() != 0) {
                JSONObject json = new JSONObject(response);
                if (json.getString("stat").equals("ok")) {
                    RuntimeLog.d("resign ok");
                    return true;
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("json error", e);
        }
        RuntimeLog.d("resign error");
        return false;
    }
    
    /**
     * The body is returned unparsed, so nothing here checks its format. Only an empty reply maps
     * to the "" error result.
     */
    public static String getUserId(Context context, String externalUserNo) {
        RuntimeLog.d("start getUserId");
        String getUserIdUrl = ServiceManager.getInstance().getServerAddress() + 
                "api/kakao/" + ServiceManager.getInstance().getAppId();
        
        Map<String, String> param = new HashMap<String, String>();
        param.put("externalUserNo", externalUserNo);
        
        String response = request(context, getUserIdUrl, param);
        try {
            if (response.length() != 0) {
                return response;
            }
        } catch (Exception e) {
            RuntimeLog.e("json error", e);
        }
        RuntimeLog.d("getUserId error");
        return "";
    }
    
    /**
     * All JSON fields and the locale are read before the first CookieManager call. A missing
     * "cookie", "sessionId" or "hashedSessionId" therefore aborts with no cookies set at all.
     */
    private static void setCookies(Context context, JSONObject json) {
        try {
            ArrayList<String> domains = new ArrayList<String>();
            // The contains checks skip duplicates, so when two endpoints return the same domain,
            // its cookies are set once.
            if (!domains.contains(ServiceEndpoints.getInstance().getMarket(2))) {
                domains.add(ServiceEndpoints.getInstance().getMarket(2));
            }
            if (!domains.contains(ServiceEndpoints.getInstance().getStore(2))) {
                domains.add(ServiceEndpoints.getInstance().getStore(2));
            }
            if (!domains.contains(ServiceEndpoints.getInstance().getJacket(2))) {
                domains.add(ServiceEndpoints.getInstance().getJacket(2));
            }
            if (!domains.contains(ServiceEndpoints.getInstance().getSocial(2))) {
                domains.add(ServiceEndpoints.getInstance().getSocial(2));
            }
            
            JSONObject cookieJson = json.getJSONObject("cookie");
            String url = cookieJson.getString("domain") + cookieJson.getString("path");
            if (!url.startsWith("http")) {
                url = "http://" + url;
            }
            
            // The cookie name is built by stripping a filler character from the literal. Only the
            // value comes from the reply.
            String sessionCookie = "rlylolmlal_lalplpl_lsltlolrlel_lslelslslilolnl_lklelyl=".replace("l","") + json.getString("sessionId");
            String sessionCookieSecure = sessionCookie + "; Secure";
            String hashedSessionCookie = "rzyzozmzaz_zazpzpz_zsztzozrzez_zszezszszizoznz_zkzezyz_zhzazszhz=".replace("z","") + json.getString("hashedSessionId");
            
            // Uses the first two characters of the locale string. For "ja_JP" this gives
            // "lang=ja".
            String langCookie = "lang=" + context.getResources().getConfiguration().locale.toString().substring(0, 2);
            String serviceIdCookie = "service_id=" + ServiceManager.getInstance().getRegion();
            String serviceIdCookieSecure = serviceIdCookie + "; Secure";
            
            CookieManager cm = CookieManager.getInstance();
            // The hashed session cookie is set only on the reply's cookie URL. The Secure session
            // and service_id cookies go to each endpoint domain instead, and lang goes to both.
            cm.setCookie(url, hashedSessionCookie);
            cm.setCookie(url, langCookie);
            for (String domain : domains) {
                cm.setCookie(domain, sessionCookieSecure);
                cm.setCookie(domain, langCookie);
                cm.setCookie(domain, serviceIdCookieSecure);
            }
            CookieSyncManager.getInstance().sync();

            // SessionCookieを渡して保存する。
            SessionCookieUtil.setSharedKey(context, sessionCookieSecure);
        } catch (Exception e) {
            RuntimeLog.e("setCookie error", e);
        }
    }

    /**
     * Parameters are sent as POST pairs, and entries with a null key or value are skipped. res is
     * assigned only after the whole body has been read, so an exception at any point returns ""
     * rather than a partial body.
     */
    private static String request(Context context, String url, Map<String, String> param){
        String res = "";
        try{
            HttpConnection httpUtil = new HttpConnection(0);
            httpUtil.setContext(context);

            httpUtil.setTimeouts(5000, 10000);
            // open returning 0 means the connection is ready. Any other value is logged and the
            // call returns "".
            if (httpUtil.open(url, 0, 2, 0) == 0) {
                if(param != null){
                    Set<String> keys = param.keySet();
                    for (String key : keys) {
                        if (key != null && param.get(key) != null) {
                            httpUtil.setPostKey(key);
                            httpUtil.setPostValue(param.get(key));
                        }
                    }
                }
                httpUtil.connect();
                int statusCode = httpUtil.getResponseCode();
                // Integer division accepts every status from 200 to 299. Example: 204 / 100 == 2,
                // but 302 / 100 == 3.
                if (statusCode / 100 == 2) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    // レスポンスをチャンク単位で読み込む
                    while (httpUtil.getReadSize() > 0) {
                        out.write(httpUtil.getBody());
                        httpUtil.readNextBody();
                    }
                    res = new String(out.toByteArray(), "UTF-8");
                }
            }else{
                RuntimeLog.d("httpUtil init error");
            }
        }catch (Exception e){
            RuntimeLog.e("getResponse error", e);
        }

        return res;
    }

}
