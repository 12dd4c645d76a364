/*
 * Static getters read the three Kakao values from the config XML whose resource id init stored.
 */
package com.norratro.kakao.account;

import android.content.Context;

import com.norratro.utils.AppConfig;

/**
 * Kakao client settings of the app, read from the same config XML as the other app settings
 * (elements KakaoClientId, KakaoClientSecret and KakaoRedirectUri). An app that is not a Kakao build
 * has none of them and gets "".
 */
public class KakaoSetup extends AppConfig {

    private static final String CLIENT_ID_KEY = "KakaoClientId";
    private static final String CLIENT_SECRET_KEY = "KakaoClientSecret";
    private static final String REDIRECT_URI_KEY = "KakaoRedirectUri";

    /** Resource id of the config XML. */
    private static int sConfigResId = 0;

    /**
     * @param configResId resource id of the app's config XML
     */
    public static void init(int configResId) {
        // Must run before the getters; until then they pass resource id 0.
        sConfigResId = configResId;
    }

    public static String getClientId(Context context) {
        // Nothing is cached here: each getter passes the stored id and its own element name to
        // readXmlValue.
        return readXmlValue(context, sConfigResId, CLIENT_ID_KEY);
    }

    public static String getClientSecret(Context context) {
        return readXmlValue(context, sConfigResId, CLIENT_SECRET_KEY);
    }

    public static String getRedirectUri(Context context) {
        return readXmlValue(context, sConfigResId, REDIRECT_URI_KEY);
    }
}
