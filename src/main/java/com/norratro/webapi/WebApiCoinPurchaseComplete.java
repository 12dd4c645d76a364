/*
 * Reports a finished coin purchase using a session cookie instead of an access token. The
 * constructor gives the base an empty token, and connect is overridden to open the connection
 * without the token step. run then posts the purchase fields, adds sessionKey as a Cookie header
 * and calls receive.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

public class WebApiCoinPurchaseComplete extends WebApiRequestBase {

	private final String appId;
	private final int coinId;
	private final String type;
	private final String settlementNo;
	private final String settlementResult;
	private final String signature;
    private final String sessionKey;
    /**
     * Kept here because the base class holds its own copies in private fields, and the overridden
     * connect needs them.
     */
    private final Context context;
    private final String path;

	/**
	 * コンストラクタ
	 * 
	 * @param path String
	 */
    public WebApiCoinPurchaseComplete(Context context, String path, String appId, int coinId, String type,
            String settlementNo, String settlementResult, String signature, String sessionKey) {

        super(context, path, "");
        this.context = context;
        this.path = path;
        this.appId = appId;
        this.coinId = coinId;
        this.type = type;
        this.settlementNo = settlementNo;
        this.settlementResult = settlementResult;
        this.signature = signature;
        this.sessionKey = sessionKey;

    }

	/**
	 * responseを取得する.
	 * 
	 * @return WebApiResultCode
	 */
	protected WebApiResultCode run() {
		RuntimeLog.v("WebApiCoinPurchaseComplete run()");

		WebApiResultCode ret = connect();
		if (WebApiResultCode.RESULT_OK == ret) {
			addParam("appId", appId);
			// coinId goes through the int overload and is posted as its decimal string.
			addParam("coinId", coinId);
			addParam("type", type);
			addParam("settlementNo", settlementNo);

			addParam("settlementResult", settlementResult);
			addParam("signature", signature);

			RuntimeLog.d("run() mSessionKey:" + sessionKey);
            addHeader("Cookie:" + sessionKey);

			ret = receive();
		}
		return ret;

	}

	@Override
	public WebApiResultCode connect() {

		if (null == path || 0 == path.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
		}

		// Same open sequence as the base connect, but the connection is stored through
		// setConnection and no token or cookie is attached here; run adds the cookie afterwards.
		HttpConnection connection = new HttpConnection(0);

		// 最大リトライ回数：-1
		connection.setRetries(-1);
		connection.setContext(this.context);
		// 通信中断の基準となる時間設定
		connection.setTimeouts(5000, 10000);
		// 接続:接続タイプ:リクエストタイプ
		int open = connection.open(path, 0, 2, 0);
		// Any non-zero return from open is reported as PARAMETER_ERROR.
		if (0 != open) {
			return WebApiResultCode.PARAMETER_ERROR;
		}
		setConnection(connection);

		return WebApiResultCode.RESULT_OK;
	}

	protected WebApiRequestType getRequestType() {
		final WebApiRequestType reqType = WebApiRequestType.COIN_PURCHASE_COMPLETE;
		RuntimeLog.v("getWebApiRequestType() ret:" + reqType);
		return reqType;
	}

}
