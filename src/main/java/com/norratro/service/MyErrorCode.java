/*
 * Gathers the integer result codes used across the service into one constant class, in separate
 * groups. The groups are negative errno-style E_ codes, small negative GGEE_ codes, and a block of
 * purchase JSON codes counted down from -100. They also include positive bit-pattern RPK_PACKAGE_
 * codes for download, install and expansion results, and large positive bases for purchase error
 * sources. Some values recur across or within groups, so a bare int is only meaningful together
 * with the group that produced it.
 */
package com.norratro.service;

import com.norratro.utils.noSdkProguardInterface;

/**
 * エラー関連の定数を定義しているクラス
 *
 */
public class MyErrorCode implements noSdkProguardInterface{

    /**
     * The E_ values are neither contiguous nor in declaration order; E_EPERM is -33, while
     * E_ACCES, declared after it, is -1.
     */
    public static final int E_EPERM            =  -33;  /* Operation not permitted */
    /**
     * Zero means success in every group: E_SUCCESS, GGEE_SUCCESS and RPK_PACKAGE_SUCCESS are all
     * 0.
     */
    public static final int E_SUCCESS          =   0;  /* Success */
    /**
     * -1 is also GGEE_ERROR_SYSTEM and RPK_PACKAGE_ERROR_UNKWON, so -1 alone does not tell which
     * kind of failure occurred.
     */
    public static final int E_ACCES            =  -1;  /* Permission denied */
    public static final int E_NOTSUPPORT       =  -31;  /* Not supported */
    /**
     * -8 is also GGEE_ERROR_NO_DEFINED.
     */
    public static final int E_BUSY             = -8;  /* Device or resource busy */
    public static final int E_CONNRESET        = -10;  /* Connection reset by peer */
    public static final int E_HOSTUNREACH      = -15;  /* No route to host */
    public static final int E_INVAL            = -17;  /* Invalid argument */
    /**
     * E_HTTP_IO shares -18 with this code, so the two cannot be told apart, and Java rejects both
     * as case labels in one switch.
     */
    public static final int E_IO               = -18;  /* (i/o error) */
    public static final int E_NOMEM            = -25;  /* Cannot allocate memory */
    public static final int E_NOSYS            = -27;  /* Function not implemented */
    public static final int E_NOTCONN          = -28;  /* Transport endpoint is not connected */
    public static final int E_NO_DATA          = -29;  /* No data available */
    /**
     * E_PERMISSION shares -37 with this code, with the same consequences as the -18 pair.
     */
    public static final int E_TRY_AGAIN        = -37;  /* (try again) */
    public static final int E_HTTP_IO          = -18;  /* (http i/o error) */
    public static final int E_PERMISSION       = -37;
    public static final int E_HTTP_FILEIO      = -24;  /* Create File Fail*/

    /**
     * 成功
     */
    public static final int GGEE_SUCCESS = 0;
    /**
     * システムエラー
     */
    public static final int GGEE_ERROR_SYSTEM = -1;
    /**
     * システム未対応
     */
    public static final int GGEE_ERROR_NOT_SUPPORT = -2;
    /**
     * メモリ不足エラー
     */
    public static final int GGEE_ERROR_OUTOFMEMORY = -3;
    /**
     * ファイル入出力エラー
     */
    public static final int GGEE_ERROR_FILE_IO = -4;
    /**
     * 不正な引数
     */
    public static final int GGEE_ERROR_BAD_ARGUMENT = -5;
    /**
     * ネットワークエラー
     */
    public static final int GGEE_ERROR_NETWORK = -6;
    /**
     * 未登録ユーザー
     */
    public static final int GGEE_ERROR_NO_MEMBERSHIP = -7;
    /**
     * 未定義エラー
     */
    public static final int GGEE_ERROR_NO_DEFINED = -8;
    /**
     * キャンセル
     */
    public static final int GGEE_ERROR_CANCEL = -9;
    /** 不明エラー ※コード変更禁止*/
    public static final int GGEE_ERROR_UNKWON = -32768;


    //購入関連
    public static final int GGEE_ERROE_PURCHASE_BASE = -100;
    /**
     * -199 lies outside the P63 to P102 block, which spans -100 to -139, so it never collides with
     * those codes.
     */
    public static final int GGEE_ERROR_PURCHASE_JSON_UNKNOWN = -199;
    //取引提出エラーコード
    public static final int GGEE_ERROR_PURCHASE_JSON_P63 = GGEE_ERROE_PURCHASE_BASE - 0;
    /**
     * Each Pn equals the base minus (n - 63), so P64 is -100 - 1 = -101 and P102 is -100 - 39 =
     * -139. Changing the base moves all forty codes together, and a further code after P102 would
     * continue at base - 40 = -140.
     */
    public static final int GGEE_ERROR_PURCHASE_JSON_P64 = GGEE_ERROE_PURCHASE_BASE - 1;
    public static final int GGEE_ERROR_PURCHASE_JSON_P65 = GGEE_ERROE_PURCHASE_BASE - 2;
    public static final int GGEE_ERROR_PURCHASE_JSON_P66 = GGEE_ERROE_PURCHASE_BASE - 3;
    public static final int GGEE_ERROR_PURCHASE_JSON_P67 = GGEE_ERROE_PURCHASE_BASE - 4;
    public static final int GGEE_ERROR_PURCHASE_JSON_P68 = GGEE_ERROE_PURCHASE_BASE - 5;
    public static final int GGEE_ERROR_PURCHASE_JSON_P69 = GGEE_ERROE_PURCHASE_BASE - 6;
    public static final int GGEE_ERROR_PURCHASE_JSON_P70 = GGEE_ERROE_PURCHASE_BASE - 7;
    public static final int GGEE_ERROR_PURCHASE_JSON_P71 = GGEE_ERROE_PURCHASE_BASE - 8;
    public static final int GGEE_ERROR_PURCHASE_JSON_P72 = GGEE_ERROE_PURCHASE_BASE - 9;
    public static final int GGEE_ERROR_PURCHASE_JSON_P73 = GGEE_ERROE_PURCHASE_BASE - 10;
    public static final int GGEE_ERROR_PURCHASE_JSON_P74 = GGEE_ERROE_PURCHASE_BASE - 11;
    public static final int GGEE_ERROR_PURCHASE_JSON_P75 = GGEE_ERROE_PURCHASE_BASE - 12;
    public static final int GGEE_ERROR_PURCHASE_JSON_P76 = GGEE_ERROE_PURCHASE_BASE - 13;
    public static final int GGEE_ERROR_PURCHASE_JSON_P77 = GGEE_ERROE_PURCHASE_BASE - 14;
    public static final int GGEE_ERROR_PURCHASE_JSON_P78 = GGEE_ERROE_PURCHASE_BASE - 15;
    public static final int GGEE_ERROR_PURCHASE_JSON_P79 = GGEE_ERROE_PURCHASE_BASE - 16;
    public static final int GGEE_ERROR_PURCHASE_JSON_P80 = GGEE_ERROE_PURCHASE_BASE - 17;
    public static final int GGEE_ERROR_PURCHASE_JSON_P81 = GGEE_ERROE_PURCHASE_BASE - 18;
    public static final int GGEE_ERROR_PURCHASE_JSON_P82 = GGEE_ERROE_PURCHASE_BASE - 19;
    public static final int GGEE_ERROR_PURCHASE_JSON_P83 = GGEE_ERROE_PURCHASE_BASE - 20;
    public static final int GGEE_ERROR_PURCHASE_JSON_P84 = GGEE_ERROE_PURCHASE_BASE - 21;
    public static final int GGEE_ERROR_PURCHASE_JSON_P85 = GGEE_ERROE_PURCHASE_BASE - 22;
    public static final int GGEE_ERROR_PURCHASE_JSON_P86 = GGEE_ERROE_PURCHASE_BASE - 23;
    public static final int GGEE_ERROR_PURCHASE_JSON_P87 = GGEE_ERROE_PURCHASE_BASE - 24;
    public static final int GGEE_ERROR_PURCHASE_JSON_P88 = GGEE_ERROE_PURCHASE_BASE - 25;
    public static final int GGEE_ERROR_PURCHASE_JSON_P89 = GGEE_ERROE_PURCHASE_BASE - 26;
    public static final int GGEE_ERROR_PURCHASE_JSON_P90 = GGEE_ERROE_PURCHASE_BASE - 27;
    public static final int GGEE_ERROR_PURCHASE_JSON_P91 = GGEE_ERROE_PURCHASE_BASE - 28;
    public static final int GGEE_ERROR_PURCHASE_JSON_P92 = GGEE_ERROE_PURCHASE_BASE - 29;
    public static final int GGEE_ERROR_PURCHASE_JSON_P93 = GGEE_ERROE_PURCHASE_BASE - 30;
    public static final int GGEE_ERROR_PURCHASE_JSON_P94 = GGEE_ERROE_PURCHASE_BASE - 31;
    public static final int GGEE_ERROR_PURCHASE_JSON_P95 = GGEE_ERROE_PURCHASE_BASE - 32;
    public static final int GGEE_ERROR_PURCHASE_JSON_P96 = GGEE_ERROE_PURCHASE_BASE - 33;
    public static final int GGEE_ERROR_PURCHASE_JSON_P97 = GGEE_ERROE_PURCHASE_BASE - 34;
    public static final int GGEE_ERROR_PURCHASE_JSON_P98 = GGEE_ERROE_PURCHASE_BASE - 35;
    public static final int GGEE_ERROR_PURCHASE_JSON_P99 = GGEE_ERROE_PURCHASE_BASE - 36;
    public static final int GGEE_ERROR_PURCHASE_JSON_P100 = GGEE_ERROE_PURCHASE_BASE - 37;
    public static final int GGEE_ERROR_PURCHASE_JSON_P101 = GGEE_ERROE_PURCHASE_BASE - 38;
    public static final int GGEE_ERROR_PURCHASE_JSON_P102 = GGEE_ERROE_PURCHASE_BASE - 39;

    //RPKのエラーコード
    public static final int   RPK_PACKAGE_SUCCESS                        = 0;
    /**
     * This is the only negative RPK code; every other RPK error is positive, so a sign test
     * separates it from the bit-pattern codes below.
     */
    public static final int   RPK_PACKAGE_ERROR_UNKWON                    =  -1; //　不明

    /**
     * Download-side codes sit in the 0x0011xxxx to 0x001Fxxxx range, one cause per step of
     * 0x10000, with the low 16 bits zero; for example, 0x00110000 is 1,114,112 in decimal.
     */
    public static final int   RPK_PACKAGE_ERROR_RO_RESCODE                = 0x00110000;  // HTTP クライアント通信エラー（レスポンスコード）
    public static final int   RPK_PACKAGE_ERROR_RO_CONTENTTYPE            = 0x00120000;  // レスポンス部のContent-Typeが不正
    public static final int   RPK_PACKAGE_ERROR_RO_EXCEPTION              = 0x00130000;  // レスポンスボディ取得失敗
    public static final int   RPK_PACKAGE_ERROR_ROXML_BODYNUM            = 0x00140000;  // レスポンスボディ取得数が規定の数と異なる
    public static final int   RPK_PACKAGE_ERROR_ROXML_ANALYSIS            = 0x00150000;  // XML解析エラー
    public static final int   RPK_PACKAGE_ERROR_ROXML_EXCEPTION          = 0x00160000;  // 不正例外
    public static final int   RPK_PACKAGE_ERROR_NETWORK_RESCODE          = 0x00170000;  // HTTP クライアント通信エラー（レスポンスコード）
    public static final int   RPK_PACKAGE_ERROR_NETWORK_RANGE            = 0x00180000;  // レスポンス部のContent-Rangeが不正
    public static final int   RPK_PACKAGE_ERROR_NETWORK_SIZECHECK        = 0x00190000;  // サイズチェック失敗
    public static final int   RPK_PACKAGE_ERROR_FILE_ACCESS              = 0x001A0000;  // ファイルアクセス失敗
    public static final int   RPK_PACKAGE_ERROR_FILE_DISKFULL            = 0x001B0000;  // ディスク容量不足
    /**
     * Lower-case hex has the same value, and 0x001c0000 follows 0x001B0000 in the sequence.
     */
    public static final int   RPK_PACKAGE_ERROR_CONNECT_EXCEPTION        = 0x001c0000;  // 不正例外
    public static final int   RPK_PACKAGE_ERROR_SERVICE_DEAD            = 0x001d0000;  //  サービスがDEAD
    public static final int   RPK_PACKAGE_ERROR_SIGNATURE                = 0x001e0000;  //  署名エラー
    /**
     * This is the base of the download group at 0x00100000; it is numerically below every specific
     * download code, though declared after them.
     */
    public static final int   RPK_PACKAGE_ERROR_DOWNLOAD_UNKWON         = 0x00100000;  //  ダウンロード不明
    /**
     * Install and uninstall failures use their own higher blocks, 0x00400000 and 0x00600000, clear
     * of the 0x001x and 0x0020 ranges.
     */
    public static final int   RPK_PACKAGE_ERROR_INSTALL                    = 0x00400000;  //  インストールエラー
    public static final int   RPK_PACKAGE_ERROR_UNINSTALL                = 0x00600000;  // アンインストールエラー
    /**
     * Falls inside the expansion series, between FILE_NAME at 0x00201500 and VERSION_IMPROPER at
     * 0x00201700.
     */
    public static final int   RPK_PACKAGE_ERROR_APK_VERSION_UP           = 0x00201600;  // APKバージョンUP

    /**
     * Expansion codes step by 0x100 from 0x00201000 to 0x00201700. They share the upper digits
     * 0x00201 and differ only in the next hex digit, 0 through 7, with APK_VERSION_UP taking 6.
     */
    public static final int   RPK_PACKAGE_ERROR_APK_EXPANSION_UNKWON      = 0x00201000;  // 構成拡張コンテンツ不明
    public static final int   RPK_PACKAGE_ERROR_APK_EXPANSION_META      = 0x00201100;  // 構成拡張META管理ファイル不正
    public static final int   RPK_PACKAGE_ERROR_APK_EXPANSION_INIT      = 0x00201200;  // 構成拡張コンテンツ初期設定失敗
    public static final int   RPK_PACKAGE_ERROR_APK_EXPANSION_NO_REQUIRED = 0x00201300;  // 構成拡張コンテンツ必須拡張データなし
    public static final int   RPK_PACKAGE_ERROR_APK_EXPANSION_DOWNLOAD  = 0x00201400;  // 構成拡張コンテンツ 拡張データダウンロード失敗
    public static final int   RPK_PACKAGE_ERROR_APK_EXPANSION_FILE_NAME = 0x00201500;  // 構成拡張コンテンツ ファイル名異常
    public static final int   RPK_PACKAGE_ERROR_APK_VERSION_IMPROPER    = 0x00201700;  // 構成拡張コンテンツ フレームワークと不整合の構成拡張コンテンツ
    /**
     * 0x001F0000 takes the slot after SIGNATURE at 0x001E0000, so the download group runs without
     * gaps from 0x0011 to 0x001F in its upper 16 bits.
     */
    public static final int RPK_PACKAGE_ERROR_RO_REQUEST_SIZE =  0x001F0000;
    //購入エラーコード
    //ggee-web-api
    public static final int PURCHASE_GGEE_WEB_API_ERROR = 0x7FE00000;
    //Market Server
    public static final int PURCHASE_GOOGLE_IN_APP_BILLING_ERROR = 0x7FC00000;
    /**
     * The six purchase source bases, from 0x7FA00000 up to 0x7FF00000, are positive and 0x00100000
     * apart, with the low 20 bits clear. The largest, 0x7FF00000, is 2,146,435,072, below
     * Integer.MAX_VALUE at 0x7FFFFFFF.
     */
    public static final int PURCHASE_AMAZON_IN_APP_PURCHASE_ERROR = 0x7FA00000;
    /**
     * In value this lies between the Google base 0x7FC00000 and the web API base 0x7FE00000,
     * though it is declared after both.
     */
    public static final int PURCHASE_SETTLEMENT_ERROR = 0x7FD00000;
    //引数が不正
    public static final int PURCHASE_RPK_CALLING_ARG_ERROR = 0x7FB00000;
    //内部エラー
    public static final int PURCHASE_INTERNAL_ERROR = 0x7FF00000;
}
