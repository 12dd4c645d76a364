/*
 * Computes device-dependent constants once, when the class is initialised: a hidden .ggee
 * directory under external storage, a downloads folder inside it, and two user-agent strings built
 * from Build fields.
 */
package com.norratro.service;

import android.os.Build;
import android.os.Environment;

public class ServiceConstants {
    /**
     * Public, static and not final, so any code can change it at run time.
     */
    public static boolean enabled = true;

    /**
     * Evaluated once at class load, so later changes to external storage are not reflected.
     */
    public static final String ggeeDir = Environment.getExternalStorageDirectory()
            .getAbsolutePath() + "/.ggee/";

    //ダウンロード関係ファイルの格納先ディレクトリ
    public static final String downloadsDir = ggeeDir + "RuntimeDownloads/";



    /**
     * update check関連で使用するUserAgent
     */
    public static final String userAgent = "Mozilla/5.0 (" + Build.MODEL + "; Android "
            + Build.VERSION.RELEASE + "; " + Build.BRAND + "; Build/" + Build.DISPLAY + "; "
            + Build.MANUFACTURER + "; " + Build.VERSION.CODENAME
            + "; %HASH_IMEI%; %HASH_IMSI%) " + "AppleWebKit/533.1"
            + "(KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";

    /**
     * Placeholders such as %VERSION_NAME% and %APPID% stay literal here, as do %HASH_IMEI% and
     * %HASH_IMSI% in both strings; nothing in this class replaces them.
     */
    public static final String gameUserAgent = "Mozilla/5.0 (" + Build.MODEL + "; Android "
            + Build.VERSION.RELEASE + "; " + Build.BRAND + "; Build/" + Build.DISPLAY + "; "
            + Build.MANUFACTURER + "; " + Build.VERSION.CODENAME
            + "; %HASH_IMEI%; %HASH_IMSI%) " + "AppleWebKit/533.1"
            + "(KHTML, like Gecko) Mobile GGEE/%VERSION_NAME%(%SERVICE_ID%; %VERSION_CODE%; %GAME_VERSION_CODE%; %APPID%)";


}
