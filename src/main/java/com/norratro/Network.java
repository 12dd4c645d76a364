/*
 * Gets a user access token from the store server with an OAuth-signed POST, synchronously. It
 * refuses to run on the thread recorded by GgeeSdk, reads the consumer key and secret from
 * AppConfig, and needs a logged-in user ID from PurchaseBridge. It throws for those precondition
 * failures, but returns null when building the header or running the request fails.
 */
package com.norratro;

import com.norratro.service.ServiceEndpoints;
import com.norratro.utils.AppConfig;
import com.norratro.utils.HttpRequest;
import com.norratro.utils.OAuthRequest;

import java.io.IOException;

/***********************************************************************************************************************
 * Class Name:
 *    Network
 * Description:
 *    ggeeサーバーとの通信を行うクラス
 * Remark:
 *    このクラスのAPIはすべて同期通信となります
 *
 **********************************************************************************************************************/
public final class Network {
    /** アクセストークン取得URLの文字列 */
    private static final String OAUTH_URL_ADD = "game/1.0.0/api/oAuth.getAccessToken";

    /** ホスト種別 */
    private static final String HOST_TYPE = "game";
    /** ホストバージョン */
    private static final String HOST_VERSION = "1.0.0";

    /**
     * <p>
     * ggeeサーバーのユーザーアクセストークンを取得します
     * </p>
     * <p>
     * 処理は同期的に行われるので、メインスレッドから呼び出すことはできません。
     * </p>
     *
     * @return アクセストークン文字列
     * @throws IllegalArgumentException 引数に許されない値を渡した
     * @throws IOException 通信に失敗した
     * @throws LoginException ログインを行っていない
     * @throws ApiException メインスレッドから呼び出した
     */
    public static String getAccessToken()
    	throws IllegalArgumentException, IOException, LoginException, ApiException {
        // GgeeSdk.createInstance must have run first; otherwise getInstance is null and this line
        // throws a NullPointerException.
        if (Thread.currentThread() == GgeeSdk.getInstance().getUIThread()) {
            throw new ApiException("You can't request through Main Thread");
        }
        final String storeUrl = ServiceEndpoints.getInstance().getStore(2);		// 課金部分のサーバに交信
        // The relative path is joined directly to the store base, so that base must end with a
        // slash.
        String oauthUrl = storeUrl + OAUTH_URL_ADD;

        final String consumerKey = AppConfig.getConsumerKey(PurchaseBridge.getInstance().getContext(),
        		PurchaseBridge.getInstance().getAppMode());
        final String consumerSecret = AppConfig.getConsumerSecret(PurchaseBridge.getInstance().getContext(),
        		PurchaseBridge.getInstance().getAppMode());
        // A missing key or secret throws an IllegalArgumentException that carries no message.
        if (null == consumerKey || null == consumerSecret) {
            throw new IllegalArgumentException();
        }
        final String userId = PurchaseBridge.getInstance().getUserId();
        // An empty user ID counts as not logged in; a null ID would throw a NullPointerException
        // here instead.
        if (userId.equals("")) {
            throw new LoginException("not logged");
        }
        final OAuthRequest oAuthReq = new OAuthRequest();
        // A nonzero result from building the header gives null rather than an exception, so
        // callers must check for null.
        if (oAuthReq.buildAuthHeader(oauthUrl, storeUrl, userId,
        		consumerKey, consumerSecret) != 0) {
            return null;
        }
        final String auth = oAuthReq.getAuthorization();
        final HttpRequest req = new HttpRequest(PurchaseBridge.getInstance().getContext(), oauthUrl, auth, null, "POST");
        if (req.execute(null) != 0) {
            return null;
        }
        // Reached only when the POST returns 0; the token is parsed from that response.
        return req.parseToken();
    }
}
