/*
 * Keeps one lazily created Kakao client, configured from KakaoSetup, and stores its tokens in the
 * "gkapk" private preferences, encrypted through TokenCipher. The client's token listener writes
 * both tokens when both are non-empty and removes both otherwise. At creation, the stored tokens
 * are decrypted and handed back to the client. loadAccessToken reads the same stored access token
 * without creating the client.
 */
package com.norratro.kakao.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kakao.api.Kakao;

public class KakaoClientHolder {

    /**
     * Set on the first getKakao call and returned by every later call without being rebuilt.
     */
    private static Kakao sKakao = null;

    public static Kakao getKakao(final Context context) {
        if (null != sKakao) {
            return sKakao;
        }
        
        try {
            sKakao = new Kakao(context, 
                    KakaoSetup.getClientId(context), 
                    KakaoSetup.getClientSecret(context), 
                    KakaoSetup.getRedirectUri(context));
        } catch (Exception e) {
            e.printStackTrace();
        }

        sKakao.setLogLevel(Kakao.LogLevel.Release);
        final SharedPreferences pref = context.getSharedPreferences("gkapk", Context.MODE_PRIVATE);
        sKakao.setTokenListener(new Kakao.KakaoTokenListener() {

            @Override
            public void onSetTokens(String accessToken, String refreshToken) {
                // The tokens are stored only as a pair. If either is empty, both keys are removed,
                // so a half-set pair is never kept.
                if (!TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(refreshToken)) {
                    writeEncryptedPref(pref, context, "YWZySVXsL6Wjp6Au", accessToken);
                    writeEncryptedPref(pref, context, "cmVmcmVzaF90b2tlbg==", refreshToken);
                } else {
                    pref.edit().remove("YWZySVXsL6Wjp6Au").remove("cmVmcmVzaF90b2tlbg==").commit();
                }
            }
        });
        
        // A key that was never written yields null, so a fresh install passes null tokens to the
        // client.
        String access = readEncryptedPref(pref, context, "YWZySVXsL6Wjp6Au");
        String refresh = readEncryptedPref(pref, context, "cmVmcmVzaF90b2tlbg==");
        sKakao.setTokens(access, refresh);

        return sKakao;
    }

    static String loadAccessToken(Context context) {
        SharedPreferences pref = context.getSharedPreferences("gkapk", Context.MODE_PRIVATE);
        return readEncryptedPref(pref, context, "YWZySVXsL6Wjp6Au");
    }

    // 暗号化して保存された値を復号して返す
    private static String readEncryptedPref(SharedPreferences pref, Context context, String key) {
        // Returns null for an absent key without calling TokenCipher.
        String encrypted = pref.getString(key, null);
        if (encrypted == null) {
            return null;
        }
        return TokenCipher.decrypt(context, encrypted);
    }
    
    // 値を暗号化して保存する
    private static void writeEncryptedPref(SharedPreferences pref, Context context, String key, String value) {
        String encrypted = TokenCipher.encrypt(context, value);
        pref.edit().putString(key, encrypted).commit();
    }
}
