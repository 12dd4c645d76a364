/*
 * Synchronous client for the store's web API. Each public method builds a URL from
 * ServiceUrls.getStoreRoot() plus a fixed endpoint path, constructs a request object, and turns
 * the outcome into a JsonResult or XmlResult. That result carries a WebApiImplResultCode, the HTTP
 * status and, on success, the raw body and a typed response. Every call follows the same order:
 * preset RESULT_OK and the request type, return NETWORK_NOT_CONNECTED if isNetworkConnected fails,
 * run the request, and record the HTTP code. It then either parses the body or lets
 * applyErrorResult translate the request layer's failure code. All public methods are static
 * synchronized on the class, so calls from different threads run one at a time and each caller
 * waits for run() to return.
 */
package com.norratro.webapi;

import android.content.Context;
import android.net.ConnectivityManager;

import com.norratro.purchase.AmazonPurchaseActivity;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.webapi.WebApiRequestBase.WebApiRequestType;
import com.norratro.webapi.WebApiRequestBase.WebApiResultCode;

import org.json.JSONException;

/**
 * WebAPIImplクラス。
 */
public class WebApiImpl {

    /**
     * (JSON)同期的にアイテム情報一覧を取得するAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @return JsonResult。
     */
    public static synchronized JsonResult getItemList(final Context context, final String accessToken) {
        // resumeBilling on the purchase activity is called before anything else, so it runs even
        // when the connectivity check below then fails. Of all the public methods, only
        // getItemList and getUserCoinBalance make this call.
        AmazonPurchaseActivity.resumeBilling(context);

        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/item.getList";

        // リクエスト生成
        WebApiItemGetList request = new WebApiItemGetList(context, url, accessToken);

        // The result starts with RESULT_OK already set, so the success path never writes a code;
        // each failure branch below overwrites it instead.
        JsonResult result = new JsonResult();
        // The request type is copied first so that even an offline failure still tells the caller
        // which API produced the result.
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Connectivity is checked after the request object is built but before run(), so an
        // offline call never sends anything. On this path httpResponseCode keeps the int default
        // 0, and responseBody and jsonResponse stay null.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            // The offline branch logs its own code because it returns before the shared log at the
            // end of the method.
            RuntimeLog.d("runItemGetList(): result code= " + result.getResultCode());
            return result;
        }

        // run() returns only when the request has finished. Its WebApiResultCode is the request
        // layer's view of the outcome and is kept separate from the WebApiImplResultCode this
        // method reports.
        WebApiResultCode apiResult = request.run();
        // The HTTP status is copied before the switch because applyErrorResult reads it back from
        // the result to tell a -1 status from other unexpected codes.
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runItemGetList(): http response code= " + result.getHttpResponseCode());

        // Only RESULT_OK reaches body handling; every other request outcome is routed to
        // applyErrorResult in the default branch.
        switch (apiResult) {
            case RESULT_OK:
                // The raw body is stored before any parsing, so the caller can still read it when
                // the JSON turns out to be malformed or reports an error.
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runItemGetList(): " + result.getResponseBody());
                    // The response object is stored before isSuccess is read, so the caller still
                    // gets it on JSON_RESULT_ERROR. If the ItemListResponse constructor itself
                    // throws, jsonResponse stays null and only the result code changes.
                    result.setJsonResponse(new ItemListResponse(result.getResponseBody()));

                    // parse() runs only once the reply reports success. A JSONException raised
                    // anywhere in this try block, whether from the constructor, isSuccess or
                    // parse, lands in the catch below.
                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // A well-formed reply that reports failure becomes JSON_RESULT_ERROR, and
                        // the server's message replaces the empty default errorMessage.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        // This break and the one after the try both leave the switch, so either
                        // way control reaches the final log and return.
                        break;
                    }
                } catch (JSONException jsone) {
                    // Any JSONException maps to JSON_ERROR_OTHERS with no message, so errorMessage
                    // keeps its empty default on this path.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Non-OK outcomes are translated by applyErrorResult, which depends on
                // httpResponseCode having been set above.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        // The final code is logged on every path that ran the request; the offline return has
        // already logged its own.
        RuntimeLog.d("runItemGetList(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にアイテム情報を取得するAPIを実行するメソッドです。
     * <br>
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @return JsonResult。
     */
    public static synchronized JsonResult getItemInfo(final Context context, final String accessToken,
            final String itemCode) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/item.getInfo";

        // リクエスト生成
        WebApiItemGetInfo request = new WebApiItemGetInfo(context, url, accessToken, itemCode);

        // Unlike getItemList, this call does not invoke resumeBilling, so its first step after
        // building the request is preparing the result.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, the method returns NETWORK_NOT_CONNECTED and the itemCode held by the
        // request is never sent.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runItemGetInfo(): result code= " + result.getResultCode());
            return result;
        }

        // The request runs while the class lock is held, so no other WebApiImpl call can start
        // until this one has returned.
        WebApiResultCode apiResult = request.run();
        // The status is recorded for every outcome, success included, so callers can inspect it
        // alongside the result code.
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runItemGetInfo(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                // The body is kept as text before ItemInfoResponse is built from it.
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runItemGetInfo(): " + result.getResponseBody());
                    // ItemInfoResponse is constructed from the stored body; a constructor failure
                    // leaves jsonResponse null.
                    result.setJsonResponse(new ItemInfoResponse(result.getResponseBody()));

                    // On success the typed response is parsed in place; on a reported failure it
                    // is left unparsed but still attached to the result.
                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // The server-reported failure is surfaced as JSON_RESULT_ERROR, together
                        // with the message from the response.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A malformed body gives JSON_ERROR_OTHERS; responseBody still holds the text
                    // that failed.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // HTTP and request-level failures share the mapping in applyErrorResult.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runItemGetInfo(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にユーザのコイン残高を返却するAPI実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @return JsonResult。
     */
    public static synchronized JsonResult getUserCoinBalance(final Context context, final String accessToken) {
        // As in getItemList, resumeBilling runs ahead of the connectivity check, so it is invoked
        // even when the call then ends as NETWORK_NOT_CONNECTED.
        AmazonPurchaseActivity.resumeBilling(context);

        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/user.getCoinBalance";

        // リクエスト生成
        UserGetCoinBalanceRequest request = new UserGetCoinBalanceRequest(context, url, accessToken);

        // Only context and accessToken feed this request; the result starts as RESULT_OK, tagged
        // with the request's type.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // With no connection the balance request is skipped entirely, and the result holds neither
        // body nor response.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runUserGetCoinBalance(): result code= " + result.getResultCode());
            return result;
        }

        // The blocking request call; everything after it works on the outcome it reports.
        WebApiResultCode apiResult = request.run();
        // The logged status is whatever the request reports, including for failures that
        // applyErrorResult later maps.
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runUserGetCoinBalance(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runUserGetCoinBalance(): " + result.getResponseBody());
                    // BalanceResponse wraps the body, and its success flag decides between parse()
                    // and JSON_RESULT_ERROR.
                    result.setJsonResponse(new BalanceResponse(result.getResponseBody()));

                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // The balance reply's own error flag is turned into JSON_RESULT_ERROR
                        // here, separately from HTTP failures.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // JSON parsing problems in the balance reply become JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request-level failures of the balance call go through the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runUserGetCoinBalance(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的に単価系通貨購入を開始するAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @return JsonResult。
     */
    public static synchronized JsonResult startCoinPurchase(final Context context, final String accessToken,
            final String itemCode) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/purchase.coinPurchaseStart";

        // リクエスト生成
        WebApiPurchaseCoinPurchaseStart request =
                new WebApiPurchaseCoinPurchaseStart(context, url, accessToken, itemCode);

        // This request carries only accessToken and itemCode, with no resumeBilling call and no
        // setHash flag.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // An offline start is reported before any purchase request leaves the device.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runPurchaseCoinPurchaseStart(): result code= " + result.getResultCode());
            return result;
        }

        // The start request is sent here, and the method waits for its outcome.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runPurchaseCoinPurchaseStart(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runPurchaseCoinPurchaseStart(): " + result.getResponseBody());
                    // CoinPurchaseStartResponse is parsed only on success, so after
                    // JSON_RESULT_ERROR the caller gets an object on which parse() was never
                    // called.
                    result.setJsonResponse(new CoinPurchaseStartResponse(result.getResponseBody()));

                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // A start that the server rejects is reported as JSON_RESULT_ERROR with
                        // its message.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // An unreadable start reply gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Other outcomes of the start call are mapped by applyErrorResult.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runPurchaseCoinPurchaseStart(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にアイテム購入のための内部IDを取得するAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @return JsonResult。
     */
    public static synchronized JsonResult getItemPaymentId(final Context context, final String accessToken,
            final String itemCode) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/item.getPaymentId";

        // リクエスト生成
        WebApiItemGetPaymentId request = new WebApiItemGetPaymentId(context, url, accessToken, itemCode);
        // setHash(true) is applied before run(), so the flag is on the request when it is sent.
        // The plain reads such as getItemList leave it unset. The same flag is set in
        // completeItemPurchase, both item-coin completions, isItemPurchased, getItemPaymentHistory
        // and completeV3ItemCoinPurchase.
        request.setHash(true);

        // The result is built after the request is configured, so its request type reflects the
        // fully prepared request.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline check comes after setHash, so the flag is set even on calls that never run.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runItemGetPaymentId(): result code= " + result.getResultCode());
            return result;
        }

        // The hashed request is sent here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runItemGetPaymentId(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runItemGetPaymentId(): " + result.getResponseBody());
                    // ItemPaymentIdResponse is built from the body and parsed only when it reports
                    // success.
                    result.setJsonResponse(new ItemPaymentIdResponse(result.getResponseBody()));

                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        // The server's message is copied so callers can show why no ID was issued.
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A malformed payment-ID reply gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request failures of this call are mapped by the shared helper.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runItemGetPaymentId(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にアイテム決済購入完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @param paymentId 購入処理一意キー。
     * @return JsonResult。
     */
    public static synchronized JsonResult completeItemPurchase(final Context context, final String accessToken,
            final String itemCode, final String paymentId) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/purchase.itemPurchaseComplete";

        // リクエスト生成
        ItemPurchaseCompleteRequest request =
                new ItemPurchaseCompleteRequest(context, url, accessToken, itemCode, paymentId);
        // Like getItemPaymentId, this request is flagged with setHash(true); paymentId is passed
        // to the request alongside itemCode.
        request.setHash(true);

        // The result starts as RESULT_OK and is downgraded only by the branches below.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline completion attempts return before run(), so nothing is sent for this paymentId.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runPurchaseItemPurchaseComplete(): result code= " + result.getResultCode());
            return result;
        }

        // The completion request is sent and its outcome awaited here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runPurchaseItemPurchaseComplete(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runPurchaseItemPurchaseComplete(): " + result.getResponseBody());
                    // ItemPurchaseCompleteResponse is stored first, then parsed only if it reports
                    // success.
                    result.setJsonResponse(new ItemPurchaseCompleteResponse(result.getResponseBody()));

                    // On a successful reply parse() runs, so callers can read its parsed fields.
                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A JSONException here gives JSON_ERROR_OTHERS, while responseBody keeps the
                    // raw reply.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request-level failures of the completion use the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runPurchaseItemPurchaseComplete(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的に購入本体選択肢を取得するAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @return JsonResult。
     */
    public static synchronized JsonResult getPurchaseOptions(final Context context, final String accessToken) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/purchase.getOptions";

        // リクエスト生成
        PurchaseGetOptionsRequest request = new PurchaseGetOptionsRequest(context, url, accessToken);

        // Only the access token goes into this request, with no hash flag and no resumeBilling
        // call.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, the options request is skipped and NETWORK_NOT_CONNECTED is returned.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runPurchaseGetOptions(): result code= " + result.getResultCode());
            return result;
        }

        // The options request is sent here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runPurchaseGetOptions(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runPurchaseGetOptions(): " + result.getResponseBody());
                    // PurchaseOptionsResponse is parsed only after its success flag is confirmed.
                    result.setJsonResponse(new PurchaseOptionsResponse(result.getResponseBody()));

                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // A reported failure keeps the unparsed response and records the server
                        // message.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A malformed options reply gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Other request outcomes are mapped by applyErrorResult.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runPurchaseGetOptions(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的に単価系通貨一覧を取得するAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @param type 決済種別。
     * @return JsonResult。
     */
    public static synchronized JsonResult getCoinList(final Context context, final String accessToken,
            final String itemCode, final String type) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/coin.getList";

        // リクエスト生成
        WebApiCoinGetList request = new WebApiCoinGetList(context, url, accessToken, itemCode, type);

        // itemCode and type go into the request as given, with no null or empty check here.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline check prevents the coin list request from running.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runCoinGetList(): result code= " + result.getResultCode());
            return result;
        }

        // The coin list request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runCoinGetList(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runCoinGetList(): " + result.getResponseBody());
                    // CoinListResponse is built from the body and parsed on success.
                    result.setJsonResponse(new CoinListResponse(result.getResponseBody()));

                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // A server-side failure becomes JSON_RESULT_ERROR with the server's
                        // message.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A parse failure becomes JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // HTTP and request-level errors are mapped by the shared helper.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runCoinGetList(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にアイテムコイン決済での完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @param coinQuantity 消費コイン数。
     * @param packageName アプリID。
     * @param paymentId 購入処理一意キー。
     * @param sessionKey セッションキー。
     * @param settlementResult 決済結果情報。
     * @param signature 署名。
     * @param delay 遅延フラグ。
     * @return JsonResult。
     */
    public static synchronized JsonResult completeItemCoinPurchase(final Context context, final String accessToken,
            final String itemCode, final int coinQuantity, final String packageName,
            final String paymentId, final String sessionKey, final String settlementResult, final String signature,
            boolean delay) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/purchase.itemCoinPurchaseComplete";

        // リクエスト生成
        ItemCoinPurchaseCompleteRequest request = new ItemCoinPurchaseCompleteRequest(
                context, url, accessToken, itemCode, coinQuantity, packageName, paymentId, sessionKey);
        // The request is hashed like the other purchase calls.
        request.setHash(true);
        // delay is copied to the request unchanged, for both true and false.
        request.setDelay(delay);
        // settlementResult is set only when it is non-null and non-empty. For example, "" has
        // length 0, so the setter is skipped; a one-character string is set.
        if (settlementResult != null && settlementResult.length() != 0) {
            request.setSettlementResult(settlementResult);
        }
        // signature follows the same guard, so a null or empty signature is never passed to
        // setSignature.
        if (signature != null && signature.length() != 0) {
            request.setSignature(signature);
        }
        // The result is prepared only after every optional field has been applied to the request.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline completion returns before run(), so none of the settlement data is sent.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runPurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
            return result;
        }

        // The completion request runs here with all fields set above.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runPurchaseItemCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runPurchaseItemCoinPurchaseComplete(): " + result.getResponseBody());
                    // ItemCoinPurchaseCompleteResponse is checked only with isSuccess; unlike the
                    // read calls, parse() is not called on success.
                    result.setJsonResponse(new ItemCoinPurchaseCompleteResponse(result.getResponseBody()));

                    // A failure flag sets JSON_RESULT_ERROR and the server message; with no break
                    // of its own, control reaches the same trailing break.
                    if (!(result.getJsonResponse().isSuccess())) {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                    }
                } catch (JSONException jsone) {
                    // A JSONException from the constructor or isSuccess gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request-level failures of the coin completion are mapped here.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runPurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にアイテムコイン決済での完了処理を行うAPIを実行するメソッド(Amazon用) です。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @param coinQuantity 消費コイン数。
     * @param packageName アプリID。
     * @param paymentId 購入処理一意キー。
     * @param sessionKey セッションキー。
     * @param settlementResult 決済結果情報。
     * @param signature 署名。
     * @param delay 遅延フラグ。
     * @return JsonResult。
     */
    public static synchronized JsonResult completeItemCoinPurchaseAmazon(final Context context, final String accessToken,
            final String itemCode, final int coinQuantity, final String packageName,
            final String paymentId, final String sessionKey, final String settlementResult, final String signature,
            boolean delay) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/purchase.itemCoinPurchaseComplete";

        // リクエスト生成
        ItemCoinPurchaseCompleteRequest request = new ItemCoinPurchaseCompleteRequest(
                context, url, accessToken, itemCode, coinQuantity, packageName, paymentId,
                sessionKey, signature);
        // Uses the same endpoint path as completeItemCoinPurchase. The difference is that
        // signature goes into the request constructor rather than a setter, so it is passed even
        // when null or empty.
        request.setHash(true);
        // delay is forwarded unchanged, as in the other variant.
        request.setDelay(delay);
        // settlementResult keeps the non-null, non-empty guard, so "" or null is not set on the
        // request.
        if (settlementResult != null && settlementResult.length() != 0) {
            request.setSettlementResult(settlementResult);
        }
        // The result is created once the request is fully configured.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline calls return NETWORK_NOT_CONNECTED without sending the settlement.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runPurchaseItemCoinPurchaseCompleteAmazon(): result code= " + result.getResultCode());
            return result;
        }

        // The completion request is sent here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runPurchaseItemCoinPurchaseCompleteAmazon(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runPurchaseItemCoinPurchaseCompleteAmazon(): " + result.getResponseBody());
                    // The reply is read with the same ItemCoinPurchaseCompleteResponse type as the
                    // other variant.
                    result.setJsonResponse(new ItemCoinPurchaseCompleteResponse(result.getResponseBody()));

                    // Only the success flag is checked; parse() is not called on either outcome.
                    if (!(result.getJsonResponse().isSuccess())) {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                    }
                } catch (JSONException jsone) {
                    // Malformed JSON gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Other request outcomes use the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runPurchaseItemCoinPurchaseCompleteAmazon(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (XML)購入済みのアイテムか否かの確認を取るAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param paymentId 購入処理一意キー。
     * @return XmlResult。
     */
    public static synchronized XmlResult isItemPurchased(final Context context, final String accessToken,
            final String paymentId) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/item.isPurchased";

        // リクエスト生成
        WebApiItemIsPurchased request = new WebApiItemIsPurchased(context, url, accessToken, paymentId);
        // The purchase check is sent hashed, with paymentId as its only call-specific input.
        request.setHash(true);

        // An XmlResult has no errorMessage, so XML failures are reported by code alone.
        XmlResult result = new XmlResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline checks return before the request runs, leaving xmlResponse null.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runItemIsPurchased(): result code= " + result.getResultCode());
            return result;
        }

        // The purchase check is sent here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runItemIsPurchased(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                // The body is stored but, unlike the JSON calls, not logged.
                result.setResponseBody(request.getResponse());

                // The XML response is created outside the try, so any exception from its
                // constructor is not caught here and propagates to the caller.
                result.setXmlResponse(new ItemIsPurchasedXmlResponse(result.getResponseBody()));

                // Any Exception from parse(), checked or unchecked, becomes XML_PARSE_ERROR. There
                // is no success flag to check, so a reply that parses is reported as RESULT_OK.
                try {
                    result.getXmlResponse().parse();
                } catch (Exception e) {
                    result.setResultCode(WebApiImplResultCode.XML_PARSE_ERROR);
                    break;
                }
                break;

            default:
                // HTTP and request-level failures are mapped exactly as for the JSON calls.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runItemIsPurchased(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (XML)同期的に購入済みの単価アイテムの購入履歴一覧を取得するAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @param orderDateFrom 取得範囲の開始日時。
     * @param onlyPurchasedItem 購入済みアイテムのみの履歴かを指定。
     * @return XmlResult。
     */
    public static synchronized XmlResult getItemPaymentHistory(final Context context, final String accessToken,
            final String itemCode, final String orderDateFrom, final boolean onlyPurchasedItem) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/item.getItemPaymentHistory";

        // リクエスト生成
        WebApiItemGetItemPaymentHistory request =
                new WebApiItemGetItemPaymentHistory(context, url, accessToken, itemCode,
                        orderDateFrom, onlyPurchasedItem);
        // The history request is hashed; orderDateFrom and onlyPurchasedItem are passed to it
        // unchanged.
        request.setHash(true);

        // Like isItemPurchased, this call returns an XmlResult, which has no error message.
        XmlResult result = new XmlResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline history requests return NETWORK_NOT_CONNECTED without running.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runItemGetItemPaymentHistory(): result code= " + result.getResultCode());
            return result;
        }

        // The history request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runItemGetItemPaymentHistory(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());

                // ItemPaymentHistoryXmlResponse is built outside the try, so a constructor
                // exception escapes this method.
                result.setXmlResponse(new ItemPaymentHistoryXmlResponse(result.getResponseBody()));

                try {
                    // Parsing is attempted once; any exception turns the result into
                    // XML_PARSE_ERROR, with the response object still attached.
                    result.getXmlResponse().parse();
                } catch (Exception e) {
                    result.setResultCode(WebApiImplResultCode.XML_PARSE_ERROR);
                    break;
                }
                break;

            default:
                // Other outcomes go through applyErrorResult.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runItemGetItemPaymentHistory(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にコイン購入完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param appId アプリID。
     * @param coinId 課金ごとに一意に払い出されるID。
     * @param type コイン種別。
     * @param settlementNo 課金処理完了時に返却された処理番号。
     * @param settlementResult 支払い結果(JSONString)。
     * @param signature 電文の署名。
     * @param sessionKey セッションキー。
     * @return JsonResult。
     */
    public static synchronized JsonResult completeCoinPurchase(final Context context,
            final String appId, final int coinId, final String type,
            final String settlementNo, final String settlementResult, final String signature, final String sessionKey) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/coin.purchaseComplete";

        // リクエスト生成
        WebApiCoinPurchaseComplete request = new WebApiCoinPurchaseComplete(context, url, appId, coinId, type,
                settlementNo, settlementResult, signature, sessionKey);

        // This call takes appId and sessionKey instead of an access token, and every payment field
        // goes through the constructor rather than setters.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The offline check is still done after the request is built, so construction happens even
        // when nothing is sent.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runCoinPurchaseComplete(): result code= " + result.getResultCode());
            return result;
        }

        // The coin completion runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runCoinPurchaseComplete(): " + result.getResponseBody());
                    // CoinPurchaseCompleteResponse is only checked for success here; parse() is
                    // not called.
                    result.setJsonResponse(new CoinPurchaseCompleteResponse(result.getResponseBody()));

                    // A reported failure sets JSON_RESULT_ERROR and copies the server message.
                    if (!(result.getJsonResponse().isSuccess())) {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                    }
                } catch (JSONException jsone) {
                    // Malformed JSON gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request-level failures use the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runCoinPurchaseComplete(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にコイン購入完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param coinId 課金ごとに一意に払い出されるID。
     * @param type コイン種別。
     * @param settlementNo 課金処理完了時に返却された処理番号。
     * @param settlementResult 支払い結果(JSONString)。
     * @param signature 電文の署名。
     * @param delay 遅延フラグ。
     * @return JsonResult。
     */
    public static synchronized JsonResult completePurchaseCoin(final Context context,
            final String accessToken, final int coinId,
            final String type, final String settlementNo, final String settlementResult,
            final String signature, boolean delay) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/purchase.coinPurchaseComplete";

        // リクエスト生成
        WebApiPurchaseCoinPurchaseComplete request = new WebApiPurchaseCoinPurchaseComplete(context, url, accessToken,
                coinId, type, settlementNo);
        // settlementResult is set with no null or empty guard, unlike completeItemCoinPurchase, so
        // null or "" reaches the request as given.
        request.setSettlementResult(settlementResult);
        // delay is forwarded unchanged.
        request.setDelay(delay);
        // signature is likewise set unconditionally.
        request.setSignature(signature);

        // The result is prepared after all setters have run.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, the method returns before run(), so none of the fields set above are sent.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runPurchaseCoinPurchaseComplete(): result code= " + result.getResultCode());
            return result;
        }

        // The completion request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runPurchaseCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runPurchaseCoinPurchaseComplete(): " + result.getResponseBody());
                    // The reply is read with the same CoinPurchaseCompleteResponse type as
                    // completeCoinPurchase, and again without parse().
                    result.setJsonResponse(new CoinPurchaseCompleteResponse(result.getResponseBody()));

                    if (!(result.getJsonResponse().isSuccess())) {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                    }
                } catch (JSONException jsone) {
                    // A JSONException gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Other request outcomes use applyErrorResult.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runPurchaseCoinPurchaseComplete(): result code= " + result.getResultCode());
        return result;
    }
    /**
     * (JSON)同期的にV3決済時に利用するアプリ公開鍵(in-app key)を払い出すAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param sessionKey セッションキー。
     * @param useSessionKey セッションキーを利用するかどうか。
     * @return JsonResult。
     */
    public static synchronized JsonResult getV3InAppKey(final Context context, final String accessToken, final String sessionKey,
            final boolean useSessionKey) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/v3.purchase.getInAppKey";

        // リクエスト生成
        V3PurchaseInAppKeyRequest request = new V3PurchaseInAppKeyRequest(context, url, accessToken, sessionKey, useSessionKey);

        // sessionKey and useSessionKey both go to the request; this method does not inspect either
        // of them.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline calls return before any key is requested.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runV3PurchaseGetAppKey(): result code= " + result.getResultCode());
            return result;
        }

        // The key request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runV3PurchaseGetAppKey(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runV3PurchaseGetAppKey(): " + result.getResponseBody());
                    // V3PurchaseInAppKeyResponse is built from the body and parsed only on
                    // success.
                    result.setJsonResponse(new V3PurchaseInAppKeyResponse(result.getResponseBody()));

                    // Unlike the completion calls, this read does call parse() when the reply
                    // succeeds.
                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // A reported failure keeps the unparsed response and records the server
                        // message.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A malformed reply gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request failures use the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runV3PurchaseGetAppKey(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にV3決済 購買情報登録APIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param sessionKey セッションキー。
     * @param itemCode アイテムコード。
     * @param coinId コインID。
     * @param settlementNo 決済番号。
     * @param settlementResult 決済結果情報。
     * @param signature 決済結果の完全性検証のための署名情報。
     * @param useSessionKey セッションキーを利用するかどうか。
     * @return JsonResult。
     */
    public static synchronized JsonResult registV3PurchaseInfo(final Context context, final String accessToken,
            final String sessionKey, final String itemCode,
            final String coinId, final String settlementNo,
            final String settlementResult, final String signature, final boolean useSessionKey) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/v3.purchase.registPurchaseInfo";

        // リクエスト生成
        V3PurchaseRegistPurchaseInfoRequest request = new V3PurchaseRegistPurchaseInfoRequest(context, url, accessToken,
                sessionKey, itemCode, coinId, settlementNo, settlementResult, signature, useSessionKey);

        // All nine fields, including useSessionKey, go into the constructor. coinId is a String
        // here, unlike the int coinId of completeCoinPurchase.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // The registration is skipped when offline.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runV3PurchaseRegistPurchaseInfo(): result code= " + result.getResultCode());
            return result;
        }

        // The registration request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runV3PurchaseRegistPurchaseInfo(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runV3PurchaseRegistPurchaseInfo(): " + result.getResponseBody());
                    // V3PurchaseRegistPurchaseInfoResponse is stored and then parsed on success.
                    result.setJsonResponse(new V3PurchaseRegistPurchaseInfoResponse(result.getResponseBody()));

                    // parse() runs only after a successful reply, as in the read calls.
                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        // A rejected registration becomes JSON_RESULT_ERROR with the server
                        // message.
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A JSONException gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Other outcomes go through applyErrorResult.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runV3PurchaseRegistPurchaseInfo(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にV3アイテムコイン決済での完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param itemCode アイテムコード。
     * @param coinQuantity 消費コイン数。
     * @param coinId コインID。
     * @param settlementNo 決済番号。
     * @param sessionKey セッションキー。
     * @param settlementResult 決済結果情報。
     * @param signature 決済結果の完全性検証のための署名情報。
     * @param appId アプリID。
     * @param delay 遅延フラグ。
     * @return JsonResult。
     */
    public static synchronized JsonResult completeV3ItemCoinPurchase(final Context context, final String accessToken,
            final String itemCode, final int coinQuantity, final String coinId,
            final String settlementNo, final String sessionKey, final String settlementResult,
            final String signature, final String appId, boolean delay) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/v3.purchase.itemCoinPurchaseComplete";

        // リクエスト生成
        V3ItemCoinPurchaseCompleteRequest request = new V3ItemCoinPurchaseCompleteRequest(
                context, url, accessToken, itemCode, coinQuantity, coinId, settlementNo, sessionKey, signature, appId);
        // The V3 item-coin completion is hashed like its non-V3 counterpart.
        request.setHash(true);
        // delay is forwarded unchanged.
        request.setDelay(delay);
        // settlementResult is set only when non-null and non-empty.
        if (settlementResult != null && settlementResult.length() != 0) {
            request.setSettlementResult(settlementResult);
        }
        // signature has already been passed to the constructor. This setter runs again only for a
        // non-empty value, so a null or "" signature stays as the constructor received it.
        if (signature != null && signature.length() != 0) {
            request.setSignature(signature);
        }
        // The result is created after the request is fully configured.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline calls return NETWORK_NOT_CONNECTED before run().
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runV3PurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
            return result;
        }

        // The completion request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runV3PurchaseItemCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runV3PurchaseItemCoinPurchaseComplete(): " + result.getResponseBody());
                    //coinIdは購入完了かどうかのチェックのために利用
                    result.setJsonResponse(new V3ItemCoinPurchaseCompleteResponse(result.getResponseBody(), coinId));

                    // Only isSuccess is checked; parse() is not called on this response.
                    if (!(result.getJsonResponse().isSuccess())) {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                    }
                } catch (JSONException jsone) {
                    // Malformed JSON gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request-level failures use the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runV3PurchaseItemCoinPurchaseComplete(): result code= " + result.getResultCode());
        return result;
    }
    /**
     * (JSON)同期的にV3コイン購入完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param appId アプリID。
     * @param coinType コイン種別。
     * @param coinId 課金ごとに一意に払い出されるID。
     * @param settlementNo 課金処理完了時に返却された処理番号。
     * @param settlementResult 支払い結果(JSONString)。
     * @param signature 購入情報の完全性検証のための署名情報。
     * @param sessionKey セッションキー。
     * @param accessToken アクセストークン。
     * @return JsonResult。
     */
    public static synchronized JsonResult completeV3CoinPurchase(final Context context,
            final String appId, final int coinType, final String coinId,
            final String settlementNo, final String settlementResult, final String signature, final String sessionKey, final String accessToken) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/v3.coin.purchaseComplete";

        // リクエスト生成
        V3CoinPurchaseCompleteRequest request = new V3CoinPurchaseCompleteRequest(context, url, appId, coinType, coinId, settlementNo,
                settlementResult, signature, sessionKey, accessToken);

        // accessToken comes last in both the method and the constructor call, and every field goes
        // through the constructor.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, the method returns before the request runs.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runCoinPurchaseComplete(): result code= " + result.getResultCode());
            return result;
        }

        // The V3 coin completion runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runV3CoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runV3CoinPurchaseComplete(): " + result.getResponseBody());
                    // V3CoinPurchaseCompleteResponse is stored, but parse() is not called on it.
                    result.setJsonResponse(new V3CoinPurchaseCompleteResponse(result.getResponseBody()));

                    // A reported failure sets JSON_RESULT_ERROR and the server message.
                    if (!(result.getJsonResponse().isSuccess())) {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                    }
                } catch (JSONException jsone) {
                    // A JSONException gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Other outcomes are mapped by applyErrorResult.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runV3CoinPurchaseComplete(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にコイン(単価)購入完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param appId アプリID。
     * @param coinType コイン種別。
     * @param coinId 課金ごとに一意に払い出されるID。
     * @param settlementNo 課金処理完了時に返却された処理番号。
     * @param settlementResult 支払い結果(JSONString)。
     * @param signature 購入情報の完全性検証のための署名情報。
     * @param sessionKey セッションキー。
     * @param delay 遅延フラグ。
     * @return JsonResult。
     */
    public static synchronized JsonResult completeV3PurchaseCoin(final Context context,
            final String appId, final int coinType, final String coinId,
            final String settlementNo, final String settlementResult,
            final String signature, final String sessionKey, boolean delay) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/v3.purchase.coinPurchaseComplete";

        // リクエスト生成
        V3PurchaseCoinPurchaseCompleteRequest request = new V3PurchaseCoinPurchaseCompleteRequest(context, url, appId,
                coinType, coinId, settlementNo);
        // settlementResult is set with no null or empty guard, so null or "" reaches the request
        // as given.
        request.setSettlementResult(settlementResult);
        // delay is forwarded unchanged.
        request.setDelay(delay);
        // signature is also set unconditionally.
        request.setSignature(signature);
        // sessionKey is applied through a setter here, whereas completeV3CoinPurchase passes it to
        // the constructor.
        request.setSessionKey(sessionKey);

        // The result is prepared after all setters have run.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // Offline calls return before run().
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runV3PurchaseCoinPurchaseComplete(): result code= " + result.getResultCode());
            return result;
        }

        // The completion request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runV3PurchaseCoinPurchaseComplete(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runV3PurchaseCoinPurchaseComplete(): " + result.getResponseBody());
                    // V3PurchaseCoinPurchaseCompleteResponse is only checked with isSuccess;
                    // parse() is not called.
                    result.setJsonResponse(new V3PurchaseCoinPurchaseCompleteResponse(result.getResponseBody()));

                    if (!(result.getJsonResponse().isSuccess())) {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                    }
                } catch (JSONException jsone) {
                    // A JSONException gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Other outcomes use the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runPurchaseCoinPurchaseComplete(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * (JSON)同期的にコイン(単価)購入エラー時の完了処理を行うAPIを実行するメソッドです。
     * @param context コンテキスト。
     * @param accessToken アクセストークン。
     * @param appId アプリID。
     * @param coinId コインID。
     * @param settlementNo 決済番号。
     * @param settlementResult 決済結果情報。
     * @param signature 購入情報の完全性検証のための署名情報。
     * @param errorCode エラーコード。
     * @param message エラーメッセージ。
     * @param delay 遅延フラグ。
     * @return JsonResult。
     */
    public static synchronized JsonResult consumePurchaseError(final Context context, final String accessToken,
          final String appId, final String coinId,
          final String settlementNo, final String settlementResult,
          final String signature, final int errorCode, final String message,  final boolean delay) {
        // URLを生成する
        final String url = ServiceUrls.getStoreRoot() + "game/1.0.0/api/v3.purchase.consumePurchaseError";

        // リクエスト生成
        V3PurchaseConsumePurchaseErrorRequest request = new V3PurchaseConsumePurchaseErrorRequest(context, url, accessToken, appId, coinId,
            settlementNo, settlementResult, signature, errorCode, message, delay);

        // delay, errorCode and message are all constructor arguments here, and no setters follow.
        JsonResult result = new JsonResult();
        result.setRequestType(request.getRequestType());
        result.setResultCode(WebApiImplResultCode.RESULT_OK);

        // When offline, the error report is not sent.
        if (!WebApiImpl.isNetworkConnected(context)) {
            result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
            RuntimeLog.d("runV3PurchaseConsumePurchaseError(): result code= " + result.getResultCode());
            return result;
        }

        // The error-report request runs here.
        WebApiResultCode apiResult = request.run();
        result.setHttpResponseCode(request.getResponseCode());
        RuntimeLog.d("runV3PurchaseConsumePurchaseError(): http response code= " + result.getHttpResponseCode());

        switch (apiResult) {
            case RESULT_OK:
                result.setResponseBody(request.getResponse());
                try {
                    RuntimeLog.d("runV3PurchaseConsumePurchaseError(): " + result.getResponseBody());
                    // V3PurchaseConsumePurchaseErrorResponse is stored before it is checked.
                    result.setJsonResponse(new V3PurchaseConsumePurchaseErrorResponse(result.getResponseBody()));

                    // Unlike the other completion calls, this one calls parse() when the reply
                    // succeeds.
                    if (result.getJsonResponse().isSuccess()) {
                        result.getJsonResponse().parse();
                    } else {
                        result.setResultCode(WebApiImplResultCode.JSON_RESULT_ERROR);
                        result.setErrorMessage(result.getJsonResponse().getErrorMessage());
                        break;
                    }
                } catch (JSONException jsone) {
                    // A JSONException gives JSON_ERROR_OTHERS.
                    result.setResultCode(WebApiImplResultCode.JSON_ERROR_OTHERS);
                    break;
                }
                break;

            default:
                // Request-level failures use the shared mapping.
                WebApiImpl.applyErrorResult(apiResult, result);
                break;
        }

        RuntimeLog.d("runV3PurchaseRegistPurchaseInfo(): result code= " + result.getResultCode());
        return result;
    }

    /**
     * ネットワークに接続されているかを確認するメソッドです。
     * @param context コンテキスト。
     * @return ネットワークに接続されている場合はtrue、それ以外の場合はfalse。
     */
    private static boolean isNetworkConnected(final Context context) {
        // getSystemService returns Object, hence the cast. Every public method runs this check
        // once, after building its request and before run().
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The decision is delegated to NetworkUtil.isConnected. A connection lost after this point
        // is reported through applyErrorResult instead.
        return NetworkUtil.isConnected(connectivityManager);
    }

    /**
     * リクエスト結果コードを処理結果コードに変換して設定するメソッドです。
     * @param apiResult リクエスト結果コード。
     * @param result 設定先の戻り値。
     */
    private static void applyErrorResult(WebApiResultCode apiResult, ApiResult result) {
        // Takes the ApiResult base so that JSON and XML calls share one mapping, and only writes
        // resultCode. Every call site reaches it only for outcomes other than RESULT_OK.
        switch (apiResult) {
            // Client and server HTTP errors map one-to-one onto the codes of the same name.
            case HTTP_CLIENT_ERROR:
                result.setResultCode(WebApiImplResultCode.HTTP_CLIENT_ERROR);
                break;
            case HTTP_SERVER_ERROR:
                result.setResultCode(WebApiImplResultCode.HTTP_SERVER_ERROR);
                break;
            case HTTP_OTHER_RESPONSE_CODE:
                // An unrecognised status is split by the recorded HTTP code. For example, -1
                // becomes NETWORK_NOT_CONNECTED, while 302 becomes HTTP_OTHER_RESPONSE_CODE. This
                // reads httpResponseCode, so it must run after setHttpResponseCode.
                if (result.getHttpResponseCode() == -1) {
                    result.setResultCode(WebApiImplResultCode.NETWORK_NOT_CONNECTED);
                } else {
                    result.setResultCode(WebApiImplResultCode.HTTP_OTHER_RESPONSE_CODE);
                }
                break;
            // Parameter and access-token failures also map one-to-one.
            case PARAMETER_ERROR:
                result.setResultCode(WebApiImplResultCode.PARAMETER_ERROR);
                break;
            case ACCESS_TOKEN_ERROR:
                result.setResultCode(WebApiImplResultCode.ACCESS_TOKEN_ERROR);
                break;
            // Any request outcome not listed above, including RESULT_OK if it were ever passed in,
            // becomes OTHER_ERROR.
            default:
                result.setResultCode(WebApiImplResultCode.OTHER_ERROR);
                break;
        }
    }

    /**
     * 戻り値クラスのベースです。
     */
    public static class ApiResult {
        /**
         * resultCode is null until set; every public method here sets RESULT_OK right after
         * construction.
         */
        private WebApiImplResultCode resultCode;
        /**
         * requestType is taken from the request object, so it identifies the endpoint even on
         * failure.
         */
        private WebApiRequestType requestType;
        /**
         * httpResponseCode is 0 until set. Offline early returns leave it at 0, while a request
         * that ran stores whatever status it reported, -1 included.
         */
        private int httpResponseCode;
        /**
         * responseBody is set only when the request reported RESULT_OK; otherwise it stays null.
         */
        private String responseBody;

        /**
         * 処理結果コード取得処理。
         * @return 処理結果コード
         */
        public WebApiImplResultCode getResultCode() {
            return this.resultCode;
        }

        /**
         * 処理結果コード設定処理。
         * @param resultCode 処理結果コード
         */
        public void setResultCode(final WebApiImplResultCode resultCode) {
            // Plain assignment with no checks. Later calls overwrite earlier codes, which is how
            // failure branches replace the preset RESULT_OK.
            this.resultCode = resultCode;
        }

        /**
         * HTTPレスポンスコード取得処理。
         * @return HTTPレスポンスコード
         */
        public int getHttpResponseCode() {
            // Returns 0 for results that never reached run().
            return this.httpResponseCode;
        }

        /**
         * HTTPレスポンスコード設定処理。
         * @param httpResponseCode HTTPレスポンスコード
         */
        public void setHttpResponseCode(final int httpResponseCode) {
            // Stored as given; applyErrorResult compares it with -1.
            this.httpResponseCode = httpResponseCode;
        }

        /**
         * getResponseBodyメソッドはレスポンス・ボディを取得するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成された電文ボディを{@code String}で取得します。
         * @return 電文ボディ。
         */
        public String getResponseBody() {
            // Returns null when the request never produced a RESULT_OK outcome.
            return this.responseBody;
        }

        /**
         * setResponseBodyメソッドはレスポンス・ボディを設定するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成された電文ボディを設定します。
         * @param responseBody 電文ボディ。
         */
        public void setResponseBody(final String responseBody) {
            // Set before parsing, so the text survives a parse failure.
            this.responseBody = responseBody;
        }

        /**
         * getRequestTypeメソッドはリクエスト種別を取得するメソッドです。
         * <p>このメソッドは、リクエスト種別を取得します。
         * @return リクエスト種別。
         */
        public WebApiRequestType getRequestType() {
            // Set on every path, so this is non-null for any result returned by the public
            // methods.
            return this.requestType;
        }

        /**
         * setRequestTypeメソッドはリクエスト種別を設定するメソッドです。
         * <p>このメソッドは、リクエスト種別の設定を行います。
         * @param requestType リクエスト種別。
         */
        public void setRequestType(final WebApiRequestType requestType) {
            // Plain assignment; each public method calls it once, right after creating the result.
            this.requestType = requestType;
        }
    };

    /**
     * (JSON)レスポンスを持つ戻り値クラスです。
     */
    public static class JsonResult extends ApiResult {
        /**
         * Null when offline, on a request-level failure, or when the response constructor threw.
         * Otherwise it holds the typed response, whether or not parse() was run.
         */
        private JsonResponse jsonResponse;
        /**
         * Starts as an empty string so callers can read it without a null check. Within these
         * methods only the JSON_RESULT_ERROR branches replace it.
         */
        private String errorMessage = "";

        /**
         * getJsonResponseメソッドはレスポンス結果を取得するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成された電文をJsonResponseクラスで取得します。
         * @return JsonResponse。
         */
        public JsonResponse getJsonResponse() {
            // After JSON_RESULT_ERROR this is the unparsed response object; after
            // JSON_ERROR_OTHERS it may be null.
            return this.jsonResponse;
        }

        /**
         * setJsonResponseメソッドは電文を設定するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成された電文を設定します。
         * @param jsonResponse 電文規格。
         */
        public void setJsonResponse(final JsonResponse jsonResponse) {
            // Plain assignment; the public methods set it before calling isSuccess.
            this.jsonResponse = jsonResponse;
        }

        /**
         * getErrorMessageメソッドはエラーメッセージを取得するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成されたエラーメッセージを{@code String}で取得します。
         * @return エラーメッセージ。
         */
        public String getErrorMessage() {
            // Empty unless the server reported a failure in a well-formed reply.
            return this.errorMessage;
        }
        /**
         * setErrorMessageメソッドはエラーメッセージを設定するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成されたエラーメッセージを設定します。
         * @param errorMessage エラーメッセージ。
         */
        public void setErrorMessage(final String errorMessage) {
            // Receives the response's own error message, stored unchanged.
            this.errorMessage = errorMessage;
        }
    };

    /**
     * (XML)レスポンスを持つ戻り値クラスです。
     */
    public static class XmlResult extends ApiResult {
        /**
         * Set before parse() is attempted, so it is non-null even on XML_PARSE_ERROR; it is null
         * when offline or after a request failure.
         */
        private XmlResponse xmlResponse;

        /**
         * getXmlResponseメソッドはレスポンス結果を取得するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成された電文をXmlResponseクラスで取得します。
         * @return XmlResponse。
         */
        public XmlResponse getXmlResponse() {
            // Returns the response whether parsing succeeded or not, so check the result code
            // first.
            return this.xmlResponse;
        }

        /**
         * setXmlResponseメソッドはレスポンス結果を設定するメソッドです。
         * <p>このメソッドは、リクエスト実行で生成された電文を設定します。
         * @param xmlResponse 電文規格。
         */
        public void setXmlResponse(final XmlResponse xmlResponse) {
            // Plain assignment; the XML methods set it before parsing.
            this.xmlResponse = xmlResponse;
        }
    };

    /**
     * APIの実行処理結果コードを保持するenum型です。
     */
    public enum WebApiImplResultCode {
        /** 正常終了 */
        RESULT_OK,
        /** HTTPクライアントエラー */
        HTTP_CLIENT_ERROR,
        /** HTTPサーバエラー */
        HTTP_SERVER_ERROR,
        /** その他のHTTPレスポンスコード */
        HTTP_OTHER_RESPONSE_CODE,
        /** パラメータエラー */
        PARAMETER_ERROR,
        /** アクセストークンエラー */
        ACCESS_TOKEN_ERROR,
        /** Json解析結果がエラーの場合 */
        JSON_RESULT_ERROR,
        /** Jsonパース時の例外 */
        JSON_ERROR_OTHERS,
        /** XMLパース例外 */
        XML_PARSE_ERROR,
        /** ネットワーク非接続 */
        NETWORK_NOT_CONNECTED,
        /** 上記以外の場合 */
        OTHER_ERROR;

        /**
         * fromIndexメソッドはインデックスに対応する処理結果コードを取得するメソッドです。
         * <p>範囲外のインデックスの場合はOTHER_ERRORを返します。
         * @param value インデックス。
         * @return 処理結果コード。
         */
        public static WebApiImplResultCode fromIndex(final int value) {
            // values() returns the constants in declaration order, so the index is the ordinal,
            // and reordering or inserting constants changes what each number maps to.
            WebApiImplResultCode[] values = values();
            // For example, 0 gives RESULT_OK, 9 gives NETWORK_NOT_CONNECTED and 10 gives
            // OTHER_ERROR. Indexes -1 and 11 fall outside 0 to 10 and also give OTHER_ERROR.
            return value >= 0 && value < values.length ? values[value] : OTHER_ERROR;
        }
    }
}
