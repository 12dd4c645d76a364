/*
 * Static helpers that derive device and account identifiers from Android system services.
 * getUniqueID picks the IMEI prefix, or else a Wi-Fi MAC address or Android ID checked against an
 * encrypted copy in PrefStore. It caches the result and its source in static fields that
 * getUniqueType and getHhid read. getRewardID and getHhid turn the device ID and the unique ID
 * into encrypted or HMAC bytes, encode them through ClientParams and then URL-encode them. Most
 * helpers turn service failures into an empty string or zero instead of throwing.
 */
package com.norratro.utils.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norratro.service.ServiceEndpoints;
import com.norratro.utils.ClientParams;
import com.norratro.utils.Crypto;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

import java.net.URLEncoder;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * <p>
 * 端末固有IDを取得するユーティリティメソッドクラス<br>
 * IMEIが空文字の場合は固有値と認めず、<br>
 * その場合はWifiのMAC-ADDRESS または、Android-IDから取得した値をユニークなIDとして扱う
 * </p>
 */
public class UniqueIdUtil implements noSdkProguardInterface {
    private static final String PREF_MAC_ADDRESS = "PREF_MAC_ADDR";
    private static final String PREF_CRYPT_KEY = "YOUR_PREF_CRYPT_KEY";
    static final String NULLIMSI = "000000000000000";
    /**
     * Cached result of getUniqueID; null or empty means the next call computes it again.
     */
    private static String uniqueID = null;

    /**
     * Kind of value held in uniqueID, read by getUniqueType; WIFIMAC also covers an Android ID.
     */
    private static IdSource idSource = IdSource.NONE;
    private enum IdSource {
        NONE,
        IMEI,
        WIFIMAC
    }

    /**
     * <p>
     * IMEI取得
     * </p>
     *
     * @return IMEI番号 取得失敗は空文字を返す
     */
    public static String getIMEI(TelephonyManager telManager) {

        String ret = "";

        // Keeps at most the first 14 characters, so a 15-digit IMEI loses its last digit; a null
        // device ID fails at length() and, like a denied lookup, yields "".
        try {
            // 先頭14桁のみ使用する
            if(telManager.getDeviceId().length() > 14) {
                ret = telManager.getDeviceId().substring(0, 14);
            }
            else {
                ret = telManager.getDeviceId();
            }
        }
        catch (Exception e) {
        }
        return ret;
    }

    /**
     * <p>
     * IMSI取得
     * </p>
     *
     * @return SubscriberID番号 取得失敗は"000000000000000"を返す
     */
    public static String getIMSI(TelephonyManager telManager) {

        String ret = NULLIMSI;

        // Null, empty and failing lookups all give NULLIMSI.
        try {
            RuntimeLog.D("getIMSI");
            ret = telManager.getSubscriberId();
            if(ret == null) {
                ret = NULLIMSI;
            }
            else if(ret.equals("")) {
                ret = NULLIMSI;
            }
            RuntimeLog.D("getIMSI:["+ret+"]");
        }
        catch (Exception e) {
            ret = NULLIMSI;
            RuntimeLog.D("getIMSI:["+ret+"]");
        }
        return ret;
    }

    /**
     * MACアドレス情報取得
     *
     * @param context Context
     * @return MACアドレス
     */
    public static String getMacAddress(Context context) {
        String macAddr = "";

        // A missing Wi-Fi service, missing connection info or a null address gives "".
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();

            macAddr = wifiInfo.getMacAddress();
            if (macAddr == null) {
                macAddr = "";
            }
        }
        catch (Exception e) {
            macAddr = "";
        }
        return macAddr;
    }

    /**
     * <p>
     * 固有IDを取得する
     * IMEI-MACアドレス-Android-IDの順で固有値があるかを判定する
     * </p>
     *
     * @return IMEI、又はコロンを除いたMACアドレス(Android-ID)。取得できない場合は空文字
     */
    public static synchronized String getUniqueID(Context context) {

        // Synchronized so that the cache and idSource are set together; only a null or empty
        // cached ID triggers a new lookup.
        if(uniqueID == null || (uniqueID.equals(""))) {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String serialIMEI = getIMEI(telManager);

            if (serialIMEI.equals("")) {
                // IMEIが取得できない場合はMACアドレス又はAndroid-IDから情報取得を行う
                String serialWifiMac = getMacAddress(context);

                // MACアドレスが取れず、リージョンIDが0以外の場合はAndroid-IDを使う
                if(serialWifiMac.equals("") && (ServiceEndpoints.getInstance().getRegionId() != 0)) {
                    serialWifiMac = Settings.Secure.getString(context.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                }

                // 保存済みのMACアドレス
                String storedMac = PrefStore.getEncryptedString(context, PREF_MAC_ADDRESS, PREF_CRYPT_KEY);

                // The source is set before the cases below, and only the last case resets it to
                // NONE.
                idSource = IdSource.WIFIMAC;
                // A new value is stored when none was saved, and a saved value is used when
                // nothing new was found. Equal values are used as they are: "aa:bb:cc" found and
                // stored gives "aabbcc". A new value that differs from the stored one, or nothing
                // on either side, gives "" and NONE.
                if (!serialWifiMac.equals("") && storedMac.equals("")) {
                    // 取得したMACアドレスを保存する
                    PrefStore.putEncryptedString(context, PREF_MAC_ADDRESS, serialWifiMac, PREF_CRYPT_KEY);
                    uniqueID = serialWifiMac.replaceAll(":", "");
                }
                else if (serialWifiMac.equals("") && !storedMac.equals("")) {
                    uniqueID = storedMac.replaceAll(":", "");
                }
                else if (!serialWifiMac.equals("") && serialWifiMac.equals(storedMac)) {
                    uniqueID = serialWifiMac.replaceAll(":", "");
                }
                else {
                    uniqueID = "";
                    idSource = IdSource.NONE;
                }
            }
            else {
                idSource = IdSource.IMEI;
                uniqueID = serialIMEI;
            }
        }
        return uniqueID;
    }

    /**
     * <p>
     * 登録されているIDのタイプを返す
     * </p>
     *
     * @return 登録されているIDのタイプ
     */
    public static synchronized String getUniqueType(Context context) {

        String uniqueType = "";

        // Only a null cache triggers a lookup; after a failed lookup the cached "" leaves idSource
        // at NONE, which gives "".
        if(uniqueID == null) {
            getUniqueID(context);
        }
        switch (idSource) {
            case NONE:
                uniqueType = "";
                break;
            case IMEI:
                uniqueType = "IMEI:";
                break;
            case WIFIMAC:
                uniqueType = "MACW:";
                break;
            default:
                uniqueType = "";
                break;
        }
        return uniqueType;
    }

    /**
     * googleアドレスの登録数を取得する
     *
     * @param context
     *            Context インスタンスのコンテキスト
     * @return 登録されているMailAddressの数 0:未取得
     */

    public static int getDefaultMailAddressCnt(Context context) {
        int length = 0;
        try {
            AccountManager manager = AccountManager.get(context);
            // Counts accounts of type "com.google"; any failure counts as 0.
            Account[] accounts = manager.getAccountsByType("com.google");

            length = accounts.length;
        }
        catch (Exception e) {
            length = 0;
        }

        return length;
    }

    /**
     * 指定indexのgoogleアカウント名を返す
     *
     * @param context
     *            Context インスタンスのコンテキスト
     * @param index
     *            length以内の配列index
     * @return アカウント名 取得できない場合は空文字
     */
    public static String getDefaultMailAddress(Context context, int index) {
        String accountName = "";
        try {
            AccountManager manager = AccountManager.get(context);
            Account[] accounts = manager.getAccountsByType("com.google");

            int i = 0;

            // Walks the same account list; an index outside it leaves the name empty.
            for (Account account : accounts) {
                if (i == index) {
                    accountName = account.name;
                    break;
                }
                i++;
            }
        }
        catch (Exception e) {
            accountName = "";
        }

        return accountName;
    }

    /**
     * 広告報酬向けの識別子を返す
     *
     * @param context
     *            Context インスタンスのコンテキスト
     * @return 暗号化したデバイスIDをURLエンコードした文字列
     */
    public static String getRewardID(Context context) {
        String ret = "";

        try {
            TelephonyManager telManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String keyword = telManager.getDeviceId();

            byte[] key = "YOUR_REWARD_KEY".getBytes();

            // Encrypts the device ID with the fixed key through Crypto.encrypt; a null device ID
            // fails and gives "".
            byte[] encrypted = Crypto.encrypt(keyword.getBytes(), key);

            ClientParams clientParams = new ClientParams();
            ret = clientParams.encode(encrypted);
            // URL-encoding lets the encoded bytes go into a query string.
            ret = URLEncoder.encode(ret, "UTF-8");
        }
        catch (Exception e) {
            ret = "";
        }
        return ret;
    }

    /**
     * hhidを生成する
     *
     * @param context
     *            Context インスタンスのコンテキスト
     * @param salt
     *            サルト
     * @return ユニークIDのHMAC-SHA256をURLエンコードした文字列
     */
    public static String getHhid(Context context, String salt) {
        String ret = "";
        try {
            // HMACのメッセージ
            String keyword = getUniqueID(context);

            // HMACのキー
            String key = "YOUR_HHID_KEY_PREFIX" + salt + "YOUR_HHID_KEY_SUFFIX";

            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));

            // HMACの作成
            byte[] data = mac.doFinal(keyword.getBytes());

            ClientParams clientParams = new ClientParams();
            ret = clientParams.encode(data);
            ret = URLEncoder.encode(ret, "UTF-8");

            RuntimeLog.d("ret:" + ret);

            return ret;

        }
        catch (Exception e) {
        }
        return ret;
    }
}
