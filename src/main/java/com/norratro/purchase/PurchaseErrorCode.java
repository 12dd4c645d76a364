/*
 * Builds the 32-bit int error codes for the purchase flow and keeps the latest one in a single
 * static slot that every caller shares. Each factory starts from a category prefix, which is
 * either a MyErrorCode constant or a literal with the same high bits. Some factories then add the
 * request type's value through createWebApiErrorBase. Each factory then ORs in a small detail: a
 * number mapped from an enum, an HTTP status, or a number parsed from a server error string. The
 * factories only compute and log, and only setErrorCode changes the stored code, so callers build
 * a code first and then record it.
 */
package com.norratro.purchase;

import com.norratro.purchase.amazon.AmazonPurchaseResponseCode;
import com.norratro.service.MyErrorCode;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.WebApiRequestBase;

/**
 * 決済のエラーコードです。<br>
 * 32bitのint値で表現します。
 */
public class PurchaseErrorCode {
    /** 直前に設定されたエラーコード */
    private static int sLastErrorCode = -1;

    /**
     * 直前のエラーコードを設定します。
     * 
     * @param errorCode エラーコード
     */
    public static void setErrorCode(int errorCode) {
        RuntimeLog.v("setErrorCode() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        // The slot is written before PurchaseMain.onErrorCodeSet is called, so a getLastErrorCode
        // call made from inside that callback already returns the new code.
        sLastErrorCode = errorCode;
        // PurchaseMain is notified on every call, even when the same code is set twice in a row,
        // because nothing compares it with the previous value.
        PurchaseMain.onErrorCodeSet(errorCode);
    }

    /** 直前のエラーコードを取得します。 */
    public static int getLastErrorCode() {
        RuntimeLog.v("getLastErrorCode() sLastErrorCode:"
                + String.format("errorCode=0x%1$x", sLastErrorCode));
        // Reading does not clear the slot, so the same code comes back on every call until
        // setErrorCode or resetErrorCode runs.
        return sLastErrorCode;
    }

    /** 直前のエラーコードをリセットします。 */
    public static void resetErrorCode() {
        // Goes back to -1, the value the field starts with, which is what getLastErrorCode returns
        // until a code is set.
        sLastErrorCode = -1;
    }

    /** 例外のエラーコード種別 */
    public enum PurchaseInternalErrorDetail {
        /** 引数が変 */
        EXTRA_INVALD, //
        /** サービスエラー */
        SERVICE_ERROR, //
        /** ネットワーク接続エラー */
        NETWORK_COMMUNICATION,
        /** ネットワーク未接続エラー */
        NETWORK_CONNECTION,
        /** 未定義エラー */
        UNKNOWN_ERROR,
    }

    /** 例外エラーコードを生成します */
    public static int createErrorCodeInternal(PurchaseInternalErrorDetail commonError) {
        RuntimeLog.v("createErrorCodeInternal() commonError:" + commonError);
        int errorCode;

        // Starts at 1, the value for UNKNOWN_ERROR, so both that case and the default branch keep
        // it. A null argument throws NullPointerException at the switch instead.
        int detailCode = 1;

        switch (commonError) {
        case EXTRA_INVALD:
            detailCode = 2;
            break;
        case SERVICE_ERROR:
            detailCode = 3;
            break;
        case NETWORK_COMMUNICATION:
            detailCode = 4;
            break;
        case NETWORK_CONNECTION:
            detailCode = 5;
            break;
        case UNKNOWN_ERROR:
        default:
            // 予想外の値。未定義エラーのまま
            break;
        }
        // The detail (1 to 5) goes in the low bits and is ORed into the category constant. For
        // example, NETWORK_COMMUNICATION gives 4 | PURCHASE_INTERNAL_ERROR, and no request type is
        // involved on this path.
        errorCode = detailCode | MyErrorCode.PURCHASE_INTERNAL_ERROR;

        RuntimeLog.v("createErrorCodeInternal() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /**
     * WebApiエラーコードを生成します。
     * 
     * @param requestType WebApiリクエスト種別
     * @param resultCode WebApiコール結果(WebApiImpl.WebApiImplResultCodeのインスタンスを使用してください)
     */
    public static int createErrorCodeWebApi(WebApiRequestBase.WebApiRequestType requestType,
            WebApiImpl.WebApiImplResultCode resultCode) {
        RuntimeLog.v("createErrorCodeWebApi() requestType" + requestType + " resultCode:"
                + resultCode);
        int errorCode = 0;

        // PURCHASE_GGEE_WEB_API_ERROR is 0x7FE00000. The request-type value is added first and the
        // detail is OR-ed in after, so ACCESS_TOKEN_ERROR with a zero request type gives 0x7FE00003.
        // There is no default branch: an unlisted result code returns the base alone, and null
        // throws NullPointerException.
        errorCode = createWebApiErrorBase(MyErrorCode.PURCHASE_GGEE_WEB_API_ERROR, requestType);
        switch (resultCode) {
        case PARAMETER_ERROR:
            errorCode |= 2;
            break;
        case ACCESS_TOKEN_ERROR:
            errorCode |= 3;
            break;
        case JSON_ERROR_OTHERS:
            errorCode |= 4;
            break;
        case NETWORK_NOT_CONNECTED:
            errorCode |= 5;
            break;
        case OTHER_ERROR:
            errorCode |= 1;
            break;
        case XML_PARSE_ERROR:
            errorCode |= 7;
            break;
        case HTTP_CLIENT_ERROR:
        case HTTP_SERVER_ERROR:
        case HTTP_OTHER_RESPONSE_CODE:
            // All three HTTP outcomes share 0x30000, the same bits as the 0x7FE30000 base of
            // createErrorCodeWebApiHttp, so they read as an HTTP error with no status attached.
            errorCode |= 0x30000;
            break;
        case JSON_RESULT_ERROR:
            // 0x50000 matches the 0x7FE50000 base that createErrorCodeWebApiJson uses.
            errorCode |= 0x50000;
            break;

        }

        RuntimeLog.v("createErrorCodeWebApi:" + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /** JSONエラー文字列からエラーコードを生成します */
    public static int createErrorCodeWebApiJson(
            WebApiRequestBase.WebApiRequestType requestType, String jsonError) {
        RuntimeLog.v("createErrorCodeWebApiJson() requestType:" + requestType + " jsonError:"
                + jsonError);
        // The base is 0x7FE50000 plus the request type's value, and the parsed detail fills the
        // low bits. With a zero request type, "P63" gives 0x7FE5003F. A string that is not
        // recognised gives the bare base, because parseJsonErrorCode returns 0 for it.
        int errorCode = createWebApiErrorBase(2145714176, requestType);
        errorCode |= parseJsonErrorCode(jsonError);
        RuntimeLog.v("createErrorCodeWebApiJson() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /**
     * WebApiのHTTPエラーコードを生成します。
     * 
     * @param requestType WebApiリクエスト種別
     * @param httpResponseCode httpResponseCode
     */
    public static int createErrorCodeWebApiHttp(
            WebApiRequestBase.WebApiRequestType requestType, int httpResponseCode) {
        RuntimeLog.v("createErrorCodeWebApiHttp() requestType:" + requestType
                + " httpResponseCode:" + httpResponseCode);
        // The base is 0x7FE30000 plus the request type, with the raw HTTP status ORed into the low
        // bits. A 404 with a zero request type gives 0x7FE30194. Any status below 0x10000 stays
        // clear of the prefix bits.
        int errorCode = createWebApiErrorBase(2145583104, requestType) | httpResponseCode;
        RuntimeLog.v("createErrorCodeWebApiHttp() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /** JSONエラー文字列を詳細エラーコードに変換します。不明な場合は0です。 */
    protected static int parseJsonErrorCode(String jsonError) {
        // 0 is the result for an unrecognised string. Every branch calls equals on the literal, so
        // a null jsonError matches nothing, gets logged and yields 0 without throwing.
        int jsonErrorCode = 0;
        // P63 to P120 map to their own number, and all of these fit in seven bits. So they never
        // collide with S1, B7 and B8, which map to 257 to 259 (0x101 to 0x103) and set bit 8.
        if ("P63".equals(jsonError)) {
            jsonErrorCode = 63;
        } else if ("P64".equals(jsonError)) {
            jsonErrorCode = 64;
        } else if ("P65".equals(jsonError)) {
            jsonErrorCode = 65;
        } else if ("P66".equals(jsonError)) {
            jsonErrorCode = 66;
        } else if ("P67".equals(jsonError)) {
            jsonErrorCode = 67;
        } else if ("P68".equals(jsonError)) {
            jsonErrorCode = 68;
        } else if ("P69".equals(jsonError)) {
            jsonErrorCode = 69;
        } else if ("P70".equals(jsonError)) {
            jsonErrorCode = 70;
        } else if ("P71".equals(jsonError)) {
            jsonErrorCode = 71;
        } else if ("P72".equals(jsonError)) {
            jsonErrorCode = 72;
        } else if ("P73".equals(jsonError)) {
            jsonErrorCode = 73;
        } else if ("P74".equals(jsonError)) {
            jsonErrorCode = 74;
        } else if ("P75".equals(jsonError)) {
            jsonErrorCode = 75;
        } else if ("P76".equals(jsonError)) {
            jsonErrorCode = 76;
        } else if ("P77".equals(jsonError)) {
            jsonErrorCode = 77;
        } else if ("P78".equals(jsonError)) {
            jsonErrorCode = 78;
        } else if ("P79".equals(jsonError)) {
            jsonErrorCode = 79;
        } else if ("P80".equals(jsonError)) {
            jsonErrorCode = 80;
        } else if ("P81".equals(jsonError)) {
            jsonErrorCode = 81;
        } else if ("P82".equals(jsonError)) {
            jsonErrorCode = 82;
        } else if ("P83".equals(jsonError)) {
            jsonErrorCode = 83;
        } else if ("P84".equals(jsonError)) {
            jsonErrorCode = 84;
        } else if ("P85".equals(jsonError)) {
            jsonErrorCode = 85;
        } else if ("P86".equals(jsonError)) {
            jsonErrorCode = 86;
        } else if ("P87".equals(jsonError)) {
            jsonErrorCode = 87;
        } else if ("P88".equals(jsonError)) {
            jsonErrorCode = 88;
        } else if ("P89".equals(jsonError)) {
            jsonErrorCode = 89;
        } else if ("P90".equals(jsonError)) {
            jsonErrorCode = 90;
        } else if ("P91".equals(jsonError)) {
            jsonErrorCode = 91;
        } else if ("P92".equals(jsonError)) {
            jsonErrorCode = 92;
        } else if ("P93".equals(jsonError)) {
            jsonErrorCode = 93;
        } else if ("P94".equals(jsonError)) {
            jsonErrorCode = 94;
        } else if ("P95".equals(jsonError)) {
            jsonErrorCode = 95;
        } else if ("P96".equals(jsonError)) {
            jsonErrorCode = 96;
        } else if ("P97".equals(jsonError)) {
            jsonErrorCode = 97;
        } else if ("P98".equals(jsonError)) {
            jsonErrorCode = 98;
        } else if ("P99".equals(jsonError)) {
            jsonErrorCode = 99;
        } else if ("P100".equals(jsonError)) {
            jsonErrorCode = 100;
        } else if ("P101".equals(jsonError)) {
            jsonErrorCode = 101;
        } else if ("P102".equals(jsonError)) {
            jsonErrorCode = 102;
        } else if ("P103".equals(jsonError)) {
            jsonErrorCode = 103;
        } else if ("P104".equals(jsonError)) {
            jsonErrorCode = 104;
        } else if ("P105".equals(jsonError)) {
            jsonErrorCode = 105;
        } else if ("P106".equals(jsonError)) {
            jsonErrorCode = 106;
        } else if ("P107".equals(jsonError)) {
            jsonErrorCode = 107;
        } else if ("P108".equals(jsonError)) {
            jsonErrorCode = 108;
        } else if ("P109".equals(jsonError)) {
            jsonErrorCode = 109;
        } else if ("P110".equals(jsonError)) {
            jsonErrorCode = 110;
        } else if ("P111".equals(jsonError)) {
            jsonErrorCode = 111;
        } else if ("P112".equals(jsonError)) {
            jsonErrorCode = 112;
        } else if ("P113".equals(jsonError)) {
            jsonErrorCode = 113;
        } else if ("P114".equals(jsonError)) {
            jsonErrorCode = 114;
        } else if ("P115".equals(jsonError)) {
            jsonErrorCode = 115;
        } else if ("P116".equals(jsonError)) {
            jsonErrorCode = 116;
        } else if ("P117".equals(jsonError)) {
            jsonErrorCode = 117;
        } else if ("P118".equals(jsonError)) {
            jsonErrorCode = 118;
        } else if ("P119".equals(jsonError)) {
            jsonErrorCode = 119;
        } else if ("P120".equals(jsonError)) {
            jsonErrorCode = 120;
        } else if ("S1".equals(jsonError)) {
            jsonErrorCode = 257;
        } else if ("B7".equals(jsonError)) {
            jsonErrorCode = 258;
        } else if ("B8".equals(jsonError)) {
            jsonErrorCode = 259;
        } else {
            // Unmatched input, including null, is only logged at debug level. The caller's code
            // then carries the bare base with no detail.
            RuntimeLog.d("UNKNOWN " + "jsonError=" + jsonError);
        }
        return jsonErrorCode;
    }

    /**
     * コイン情報が見つからない場合のエラーコードを生成します。
     */
    public static int createErrorCodeWebApiCoinNotPurchasable() {
        // Fixed value 0x7FE00006 with no request type added. Detail 6 is one that
        // createErrorCodeWebApi never sets, so the two cannot produce the same value when the
        // request type is zero.
        RuntimeLog.v("createErrorCodeWebApiCoinNotPurchasable() errorCode:"
                + String.format("errorCode=0x%1$x",
                        2145386502));
        return 2145386502;
    }

    /**
     * 購入限度額によるエラーコードを生成します。
     */
    public static int createErrorCodeWebApiPurchaseLimitExceeded() {
        // Fixed value 0x7FE00008. Detail 8 is also outside the details createErrorCodeWebApi sets,
        // and no request type is added here either.
        RuntimeLog.v("createErrorCodeWebApiPurchaseLimitExceeded() errorCode:"
                + String.format("errorCode=0x%1$x",
                        2145386504));
        return 2145386504;
    }

    /** WebApiエラーコードの共通部分を生成します。 */
    protected static int createWebApiErrorBase(int detailError,
            WebApiRequestBase.WebApiRequestType requestType) {
        // Uses addition, not OR, so the request type's value is summed into the prefix, and
        // callers then OR their detail on top. A null requestType throws NullPointerException
        // here.
        return requestType.getGgeeRequestType() + detailError;
    }

    /**
     * 決済のWebApiエラーコードを生成します。
     * 
     * @param requestType WebApiリクエスト種別
     * @param httpResponseCode httpResponseCode
     */
    public static int createErrorCodeSettlementWebApiHttp(
            WebApiRequestBase.WebApiRequestType requestType, int httpResponseCode) {
        RuntimeLog.v("createErrorCodeSettlementWebApiHttp() requestType:" + requestType
                + " httpResponseCode:" + httpResponseCode);
        // 2144534528 is 0x7FD30000: the settlement prefix 0x7fd00000 plus the same 0x30000 HTTP
        // bits that createErrorCodeSettlement uses.
        int errorCode = createWebApiErrorBase(2144534528, requestType)
                | httpResponseCode;
        RuntimeLog.v("createErrorCodeSettlementWebApiHttp() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /** 決済におけるJSONエラーコードを生成します。 */
    public static int createErrorCodeSettlementWebApiJson(
            WebApiRequestBase.WebApiRequestType requestType, String jsonError) {
        RuntimeLog.v("createErrorCodeSettlementWebApiJson() requestType:" + requestType
                + " jsonError:" + jsonError);
        // 2144665600 is 0x7FD50000, which matches the GGEE_WEB_API_JSON_ERROR bits of
        // createErrorCodeSettlement.
        int errorCode = createWebApiErrorBase(2144665600, requestType);
        // The same string table as the ggee variant applies, so "B8" with a zero request type
        // gives 0x7FD50103.
        errorCode |= parseJsonErrorCode(jsonError);
        RuntimeLog.v("createErrorCodeSettlementWebApiJson() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /** 決済エラーコードが指す詳細 */
    public enum PurchaseSettlementErrorDetail {
        /** 失敗 */
        FAILED,
        /** ネットワーク接続エラー */
        NETWORK_CONNECTION,
        /** HTTPエラー */
        GGEE_WEB_API_HTTP_ERROR,
        /** JSONエラー（ggee) */
        GGEE_WEB_API_JSON_ERROR,
        /** その他エラー */
        GGEE_WEB_API_OTHER_ERROR,
        /** 未定義エラー */
        UNKNOWN_ERROR,
    }

    /** 決済のエラーコードを生成します */
    public static int createErrorCodeSettlement(PurchaseSettlementErrorDetail detail) {
        RuntimeLog.v("createErrorCodeSettlement() detail:" + detail);
        int errorCode;
        // Starts at 1 for UNKNOWN_ERROR and the default branch. The HTTP and JSON details are
        // 0x30000 and 0x50000 rather than small numbers, matching the bit layout of the bases in
        // createErrorCodeSettlementWebApiHttp and createErrorCodeSettlementWebApiJson, with no
        // status or parsed detail in the low bits.
        int detailCode = 1;

        switch (detail) {
        case FAILED:
            // 失敗
            detailCode = 2;
            break;
        case NETWORK_CONNECTION:
            // ネットワーク接続エラー
            detailCode = 3;
            break;
        case GGEE_WEB_API_HTTP_ERROR:
            // HTTPエラー
            detailCode = 0x30000;
            break;
        case GGEE_WEB_API_JSON_ERROR:
            // JSONエラー
            detailCode = 0x50000;
            break;
        case GGEE_WEB_API_OTHER_ERROR:
            // その他エラー
            detailCode = 4;
            break;
        case UNKNOWN_ERROR:
        default:
            // 予想外の値。未定義エラーのまま
            break;
        }
        // For example, FAILED gives 2 | PURCHASE_SETTLEMENT_ERROR. No request type is added on
        // this path, and a null detail throws at the switch above.
        errorCode = detailCode | MyErrorCode.PURCHASE_SETTLEMENT_ERROR;

        RuntimeLog.v("createErrorCodeSettlement() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /** Bundle引数問題検出時のエラーコード種別 */
    public enum PurchaseRpkCallingArgErrorDetail {
        /** 引数がおかしい */
        ARGUMENT_ERROR,
        /** 引数JSONがおかしい */
        ARGUMENT_JSON_ERROR,
        /** 未定義エラー */
        UNKNOWN_ERROR,
    }

    /** Bundle引数問題検出時のエラーコードを生成します */
    public static int createErrorCodeRpkCallingArg(PurchaseRpkCallingArgErrorDetail detail) {
        int errorCode;
        // Follows the same default-of-1 pattern, but nothing is logged. ARGUMENT_JSON_ERROR gives
        // 3 | PURCHASE_RPK_CALLING_ARG_ERROR, and a null detail throws at the switch.
        int detailCode = 1;
        switch (detail) {
        case ARGUMENT_ERROR:
            detailCode = 2;
            break;
        case ARGUMENT_JSON_ERROR:
            detailCode = 3;
            break;
        case UNKNOWN_ERROR:
        default:
            break;
        }
        errorCode = detailCode | MyErrorCode.PURCHASE_RPK_CALLING_ARG_ERROR;

        return errorCode;
    }

    /** アマゾン決済のエラーコードを生成します */
    public static int createErrorCodeAmazonPurchase(AmazonPurchaseResponseCode resultCode) {
        RuntimeLog.v("createErrorCodeAmazonPurchase() resultCode:" + resultCode);
        // Starts from the bare Amazon prefix with no request type and compares the result with ==
        // in turn. The values do not follow the order of the checks: RESULT_DEVELOPER_ERROR gives
        // 6 and RESULT_ERROR gives 5, and any value not listed gets 1.
        int errorCode = MyErrorCode.PURCHASE_AMAZON_IN_APP_PURCHASE_ERROR;

        if (AmazonPurchaseResponseCode.RESULT_SERVICE_UNAVAILABLE == resultCode) {
            errorCode |= 2;
        } else if (AmazonPurchaseResponseCode.RESULT_BILLING_UNAVAILABLE == resultCode) {
            errorCode |= 3;
        } else if (AmazonPurchaseResponseCode.RESULT_ITEM_UNAVAILABLE == resultCode) {
            errorCode |= 4;
        } else if (AmazonPurchaseResponseCode.RESULT_DEVELOPER_ERROR == resultCode) {
            errorCode |= 6;
        } else if (AmazonPurchaseResponseCode.RESULT_ERROR == resultCode) {
            errorCode |= 5;
        } else if (AmazonPurchaseResponseCode.RESULT_GGEE_WEB_API_ERROR == resultCode) {
            // ggeeWebApiエラー
            errorCode |= 0xe;
        } else {
            // その他のエラー
            errorCode |= 1;
        }
        return errorCode;
    }

    /**
     * amazon用WebApiエラーコードを生成します。
     * 
     * @param requestType WebApiリクエスト種別
     * @param webApiImplResultCode WebApiImplの返却値
     */
    public static int createErrorCodeAmazonPurchaseWebApi(
            WebApiRequestBase.WebApiRequestType requestType,
            WebApiImpl.WebApiImplResultCode webApiImplResultCode) {
        RuntimeLog.v("createErrorCodeAmazonPurchaseWebApi() requestType:" + requestType
                + " webApiImplResultCode" + webApiImplResultCode);
        // PURCHASE_AMAZON_IN_APP_PURCHASE_ERROR is 0x7FA00000, the same prefix as
        // createErrorCodeAmazonPurchase, so these details use 0x10 through 0x14 to stay apart from
        // its 1 through 6. HTTP results, OTHER_ERROR and JSON_RESULT_ERROR all collapse to 0xe, the
        // value RESULT_GGEE_WEB_API_ERROR also yields. Null throws at the switch.
        int errorCode = createWebApiErrorBase(MyErrorCode.PURCHASE_AMAZON_IN_APP_PURCHASE_ERROR, requestType);
        // XML_PARSE_ERROR takes 0x13 and NETWORK_NOT_CONNECTED takes 0x14, the reverse of the
        // order of their cases.
        switch (webApiImplResultCode) {
        case PARAMETER_ERROR:
            errorCode |= 0x10;
            break;
        case ACCESS_TOKEN_ERROR:
            errorCode |= 0x11;
            break;
        case JSON_ERROR_OTHERS:
            errorCode |= 0x12;
            break;
        case NETWORK_NOT_CONNECTED:
            errorCode |= 0x14;
            break;
        case XML_PARSE_ERROR:
            errorCode |= 0x13;
            break;
        case HTTP_CLIENT_ERROR:
        case HTTP_SERVER_ERROR:
        case HTTP_OTHER_RESPONSE_CODE:
        default:
            errorCode |= 0xe;
            break;
        }

        RuntimeLog.v("createErrorCodeAmazonPurchaseWebApi() errorCode:"
                + String.format("errorCode=0x%1$x", errorCode));
        return errorCode;
    }

    /**
     * amazon用WebApiエラーコードを生成します。httpResponseを引数にとったものです。
     * 
     * @param requestType WebApiリクエスト種別
     * @param httpResponseCode httpResponse
     */
    public static int createErrorCodeAmazonPurchaseWebApiHttp(
            WebApiRequestBase.WebApiRequestType requestType, int httpResponseCode) {
        RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiHttp() requestType:" + requestType
                + " httpResponseCode:" + httpResponseCode);

        // The base 2141388800 is 0x7FA30000, which is the Amazon prefix plus the 0x30000 HTTP
        // bits, and the request type's value is then added to it.
        int errorCode = createWebApiErrorBase(2141388800, requestType);
        // This is logged in decimal and before the status is merged, so the log line shows only
        // the base.
        RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiHttp() errorCode:" + errorCode);
        
        // For example, a 500 with a zero request type returns 0x7FA301F4. Unlike the other HTTP
        // variants, the final value is not logged.
        errorCode |= httpResponseCode;
        return errorCode;
    }

    /**
     * amazon用WebApiエラーコードを生成します。JsonErrorを引数にとったものです。
     * 
     * @param requestType WebApiリクエスト種別
     * @param jsonError jsonErrorCode
     */
    public static int createErrorCodeAmazonPurchaseWebApiJson(
            WebApiRequestBase.WebApiRequestType requestType, String jsonError) {

        RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiJson() requestType:" + requestType
                + " jsonError:" + jsonError);
        // The base 2141519872 is 0x7FA50000, the Amazon prefix with the 0x50000 JSON bits. "S1"
        // with a zero request type gives 0x7FA50101.
        int errorCode = createWebApiErrorBase(2141519872, requestType);

        errorCode |= parseJsonErrorCode(jsonError);

        // Logged in decimal, after the parsed detail has been merged.
        RuntimeLog.v("createErrorCodeAmazonPurchaseWebApiJson() errorCode:" + errorCode);
        return errorCode;
    }

    /** 既定のエラーコードを返します。 */
    protected static int getDefaultErrorCode() {
        // A fixed value, 0x7FC00000, with no detail bits and no request type added.
        return 2143289344;
    }
}
