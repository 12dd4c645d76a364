/*
 * Holds the one server configuration in use and builds service URLs from its hosts and ports.
 * setServerAndRegion swaps the configuration, and every getter reads whichever one is current at
 * call time, so a change applies from the next call on. URL getters pass a host and a port
 * selector number to buildUrl, which adds the scheme and drops default ports. Most getters catch
 * exceptions and return "", but getRegionId, getSupportEmailAddress, getPaymentErrorUrl and
 * getSocialGame call the configuration unguarded.
 */
package com.norratro.service;

import com.norratro.service.market.ServerConfigs.GoogleServerConfig;
import com.norratro.service.market.ServerConfigs.JapanServerConfig;
import com.norratro.service.market.ServerConfigs.KoreaKakaoServerConfig;
import com.norratro.service.market.ServerConfigs.KoreaServerConfig;
import com.norratro.service.market.StagingServerConfigs.StagingGoogleServerConfig;
import com.norratro.service.market.StagingServerConfigs.StagingJapanServerConfig;
import com.norratro.service.market.StagingServerConfigs.StagingKoreaKakaoServerConfig;
import com.norratro.service.market.StagingServerConfigs.StagingKoreaServerConfig;
import com.norratro.utils.android.RuntimeLog;

public class ServiceEndpoints {

    private static ServiceEndpoints instance = new ServiceEndpoints();
    /**
     * Null only after a region outside 0 to 3 was chosen; the getters guarded by try then return
     * "", and the others throw.
     */
    private ServerConfig endpoint = null;

    private ServiceEndpoints() {
        // Starts on the production Japan configuration.
        setRegion(0);
    }


    public static ServiceEndpoints getInstance() {
        return instance;
    }

    public void setRegion(int region) {
        // Always passes server 0, so calling this after a staging selection switches back to
        // production.
        setServerAndRegion(0, region);
    }

    // server: 1 はステージング、それ以外は本番
    // region: 0 日本, 1 韓国, 2 Google, 3 韓国(Kakao)
    public void setServerAndRegion(int server, int region) {
        RuntimeLog.d("set server:" + server + " region:" + region);

        // Only server 1 selects staging; 0 and every other value fall to the production branch. An
        // unknown region replaces the current configuration with null instead of keeping it.
        switch(server) {
            case 1:
                switch(region) {
                    case 0:
                        endpoint = new StagingJapanServerConfig();
                        break;
                    case 1:
                        endpoint = new StagingKoreaServerConfig();
                        break;
                    case 2:
                        endpoint = new StagingGoogleServerConfig();
                        break;
                    case 3:
                        endpoint = new StagingKoreaKakaoServerConfig();
                        break;
                    default:
                        endpoint = null;
                        break;
                }
                break;
            default:
                switch(region) {
                    case 0:
                        endpoint = new JapanServerConfig();
                        break;
                    case 1:
                        endpoint = new KoreaServerConfig();
                        break;
                    case 2:
                        endpoint = new GoogleServerConfig();
                        break;
                    case 3:
                        endpoint = new KoreaKakaoServerConfig();
                        break;
                    default:
                        endpoint = null;
                        break;
                }
        }
    }

    // protocol: 0 ホストのみ, 1 http, 2 https
    private String buildUrl(int protocol, int port, String host) {
        String url = "";

        String httpPortString = "";
        String httpsPortString = "";

        if (endpoint.getHttpPort(port) != 80) {
            httpPortString = ":" + endpoint.getHttpPort(port);
        }
        if (endpoint.getHttpsPort(port) != 443) {
            httpsPortString = ":" + endpoint.getHttpsPort(port);
        }

        // A protocol other than 0, 1 or 2 leaves url as "".
        switch (protocol) {
            case 0:
                url = host;
                break;
            case 1:
                url = "http://" + host + httpPortString + "/";
                break;
            case 2:
                url = "https://" + host + httpsPortString + "/";
                break;
        }
        return url;
    }


    //-------------------------------------
    public int getRegionId() {
        // Not guarded, so a null configuration raises NullPointerException here.
        return endpoint.getEnvironmentId();
    }

    /**
     * Get old market URL<br>
     * @return oldmarket URL
     */
    public String getOldMarket(int protocol) {
        String url = "";

        try {
            // Selector 5 serves the old, original and account markets alike, while store uses 1,
            // jacket 2, social 3 and payment API 4. Exceptions are swallowed without logging,
            // leaving "".
            url = buildUrl(protocol, 5, endpoint.getApServerHost());
            RuntimeLog.d("getOldMarket:" + url);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Get original market URL<br>
     * @return originalmarket URL
     */
    public String getOriginalMarket(int protocol) {
        String url = "";

        try {
            url = buildUrl(protocol, 5, endpoint.getLoginHost());
            RuntimeLog.d("getOriginalMarket:" + url);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Get market URL<br>
     * @return market URL
     */
    public String getMarket(int protocol) {
        String url = "";

        try {
            url = buildUrl(protocol, 5, endpoint.getAccountHost());
            RuntimeLog.d("getMarket:" + url);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Get store URL<br>
     * @return store URL
     */
    public String getStore(int protocol) {
        String url = "";

        try {
            url = buildUrl(protocol, 1, endpoint.getStoreHost());
            RuntimeLog.d("getStore:" + url);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Get jacket URL<br>
     * @return jacket URL
     */
    public String getJacket(int protocol) {
        String url = "";

        try {
            url = buildUrl(protocol, 2, endpoint.getJacketHost());
            RuntimeLog.d("getJacket:" + url);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * Get social URL<br>
     * @return social URL
     */
    public String getSocial(int protocol) {
        String url = "";

        try {
            url = buildUrl(protocol, 3, endpoint.getApiHost());
            RuntimeLog.d("getSocial:" + url);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * サポート用メールアドレスを取得<br>
     * @return Support Email Address
     */
    public String getSupportEmailAddress() {
        // Unlike the URL getters, this has no try block and throws when the configuration is null.
        String email = endpoint.getSupportEmail();
        RuntimeLog.d("getSupportEmailAddress:" + email);
        return email;
    }

    /**
     * 決済エラー時のURLを取得<br>
     * @return 決済エラー時のURL
     */
    public String getPaymentErrorUrl() {
        String url = endpoint.getPaymentErrorUrl();
        RuntimeLog.d("getPaymentErrorUrl:" + url);
        return url;
    }

    /**
     * ソーシャルゲームのURLを取得<br>
     * @return ソーシャルゲームのURL
     */
    public String getSocialGame(int protocol) {
        String url = "";

        // This host is used as is: no port suffix is ever added, unlike the buildUrl paths, and an
        // unknown protocol still returns "".
        String host = endpoint.getPaymentHost();

        switch (protocol) {
            case 0:
                url = host;
                break;
            case 1:
                url = "http://" + host + "/";
                break;
            case 2:
                url = "https://" + host + "/";
                break;
        }
        RuntimeLog.d("getSocialGame:" + url);
        return url;
    }

    /**
     * ソーシャルゲームAPIのURLを取得<br>
     * @return ソーシャルゲームAPIのURL
     */
    public String getSocialGameApi(int protocol) {
        String url = "";

        try {
            url = buildUrl(protocol, 4, endpoint.getPaymentApiHost());
            RuntimeLog.d("getSocialGameApi:" + url);
        } catch (Exception e) {
        }
        return url;
    }

    /**
     * ggeeAvatarのリージョン文字列<br>
     * @return ggeeAvatarのリージョン文字列
     */
    public String getRegionString() {
        String value = "";

        try {
            // This is the region string from the configuration, separate from the integer that
            // getRegionId returns; on failure the exception is logged and "" is returned.
            value = endpoint.getRegion();
            RuntimeLog.d("getRegionString:" + value);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return value;
    }

    /**
     * ggeeAvatarのアバターアプリのパッケージ名<br>
     * @return ggeeAvatarのアバターアプリパッケージ名
     */
    public String getAvatarPackage() {
        String value = "";

        try {
            value = endpoint.getAvatarPackage();
            RuntimeLog.d("getAvatarPackage:" + value);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return value;
    }

    /**
     * ggeeAvatarのgameId<br>
     * @return ggeeAvatarのgameId
     */
    public String getAvatarPlatformAppId() {
        String value = "";

        try {
            value = endpoint.getGameId();
            RuntimeLog.d("getAvatarPlatformAppID:" + value);
        } catch (Exception e) {
            RuntimeLog.e(e.toString());
        }
        return value;
    }
}
