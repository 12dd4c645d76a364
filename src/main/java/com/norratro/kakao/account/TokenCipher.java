/*
 * Static encrypt and decrypt wrap Crypto with UTF-8 text, Base64 and a key derived on every call.
 * Any failure is logged and returns null instead of throwing.
 */
package com.norratro.kakao.account;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import com.norratro.utils.Crypto;
import com.norratro.utils.android.RuntimeLog;

import java.security.MessageDigest;

/**
 * Encrypts the Kakao tokens for the prefs with a key bound to the app and the device (MD5 of the
 * package name and the Android id), as Base64 text.
 */
public final class TokenCipher {

    /**
     * @return the encrypted text, or null when it cannot be encrypted
     */
    public static String encrypt(Context context, String plain) {
        try {
            // A null plain text throws inside the try and so also yields null.
            byte[] data = Crypto.encrypt(plain.getBytes("UTF-8"), key(context));
            // NO_WRAP keeps the output on one line, and decrypt must decode with the same flag.
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (Exception e) {
            RuntimeLog.e("token encrypt error", e);
            return null;
        }
    }

    /**
     * @return the plain text, or null when it cannot be decrypted
     */
    public static String decrypt(Context context, String encrypted) {
        try {
            // Text that is not valid Base64 throws IllegalArgumentException, which is caught too.
            byte[] data = Crypto.decrypt(Base64.decode(encrypted, Base64.NO_WRAP), key(context));
            return new String(data, "UTF-8");
        } catch (Exception e) {
            RuntimeLog.e("token decrypt error", e);
            return null;
        }
    }

    private static byte[] key(Context context) throws Exception {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // For the package "com.a" and the id "f00" the seed is "com.a:f00", and a null id gives
        // "com.a:null". A change to either gives a different key.
        String seed = context.getPackageName() + ":" + androidId;
        // MD5 always yields 16 bytes.
        return MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
    }
}
