/*
 * Shared base for the request classes. Each connect call opens a new HttpConnection and attaches
 * either an access-token parameter or a session-key cookie; subclasses then post parameters, and
 * receive reads the reply. Calls must go connect first, then addParam or addHeader, then receive.
 * addParam and addHeader return false before connect, and receive expects the connection to exist.
 * The result enum covers both argument checks and HTTP outcomes, and the body and status code stay
 * on the instance for getResponse and getResponseCode.
 */
package com.norratro.webapi;

import android.content.Context;

import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public abstract class WebApiRequestBase {
	public enum WebApiResultCode {
		RESULT_OK,
		HTTP_304_NOT_MODIFIED,
		HTTP_CLIENT_ERROR,
		HTTP_SERVER_ERROR,
		HTTP_OTHER_RESPONSE_CODE,
		PARAMETER_ERROR,
		ACCESS_TOKEN_ERROR,
		FILE_IO_ERROR,
		SESSIONKEY_ERROR,
		OTHER_ERROR,
    }

	/**
	 * Each constant carries its own index plus a second code read through getGgeeRequestType;
	 * UNKNOWN_REQUEST carries 0 for that code.
	 */
	public enum WebApiRequestType {
		ITEM_GET_LSIT(0, 4096),
		ITEM_GET_INFO(1, 8192),
		USER_GET_COIN_BALANCE(2, 12288),
		PURCHASE_COIN_PURCHASE_START(3, 16384),
		ITEM_GET_PAYMENT_ID(4, 20480),
		PURCHASE_ITEM_PURCHASE_COMPLETE(5, 24576),
        PURCHASE_GET_OPTIONS(6,28672),
        COIN_GET_LIST(7, 32768),
        PURCHASE_ITEM_COIN_PURCHASE_COMPLETE(8, 36864),
        ITEM_IS_PURCHASED(9,40960),
        ITEM_GET_ITEM_PAYMENT_HISTORY(10,45056),
        COIN_PURCHASE_COMPLETE(11,49152),
        PURCHASE_COIN_PURCHASE_COMPLETE(12,53248),
        GET_FOOTER_ZIP(13,57344),
        V3_PURCHASE_GET_INAPP_KEY(14,6144),
        V3_PURCHASE_REGIST_PURCHASE_INFO(15,10240),
        V3_PURCHASE_ITEM_COIN_PURCHASE_COMPLETE(16,14336),
        V3_PURCHASE_COIN_PURCHASE_COMPLETE(17,38912),
        V3_CONSUME_PRUCHASE_ERROR(18,51200),
        V3_COIN_PURCHASE_COMPLETE(19,55296),
        UNKNOWN_REQUEST(20, 0),
        ;
		private WebApiRequestType(int type, int ggeeType) {
			this.requestType = type;
			this.ggeeRequestType = ggeeType;
		}

		public int getGgeeRequestType() {
			return ggeeRequestType;
		}

		/**
		 * Indexes values() by position rather than by the requestType field, so each constant's
		 * first argument must equal its declaration order; for example, 5 gives
		 * PURCHASE_ITEM_PURCHASE_COMPLETE, while -1 or 21 give UNKNOWN_REQUEST.
		 */
		public static WebApiRequestType fromRequestType(int type) {
			WebApiRequestType[] values = WebApiRequestType.values();

			if(0 <= type && type < values.length) {
				return values[type];
			} else {
				return WebApiRequestType.UNKNOWN_REQUEST;
			}
		}

        private int requestType;
        private int    ggeeRequestType;
	}


	private Context context;

	private final String path;
	private String accessToken;
	private String sessionKey;

	private boolean useSessionKey;

	private HttpConnection connection;

	/**
	 * These stay "" and -1 until receive runs. response changes only on a 200 reply, so a later
	 * failed receive leaves the previous body in place.
	 */
	private String response = "";
	private int responseCode = -1;

	/**
	 * コンストラクタ
	 * @param context
	 * @param path
	 * @param accessToken
	 */
	public WebApiRequestBase(Context context, String path, String accessToken) {
		this.context = context;
		this.path = path;
		this.accessToken = accessToken;
		this.useSessionKey = false;
		this.sessionKey = "";

	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param path
	 * @param key
	 * @param useSessionKey
	 */
	public WebApiRequestBase(Context context, String path, String key, boolean useSessionKey) {
		this.context = context;
		this.path = path;
		this.useSessionKey = useSessionKey;
		// The key goes into sessionKey when useSessionKey is set and into accessToken otherwise;
		// the other field is left as "".
		if (useSessionKey) {
			this.accessToken = "";
			this.sessionKey = key;
		} else {
			this.accessToken = key;
			this.sessionKey = "";
		}
	}

	/**
	 * connect()
	 * 
	 * @return WebApiResultCode
	 */
	public WebApiResultCode connect() {

		if (null == path || 0 == path.length()) {
			return WebApiResultCode.PARAMETER_ERROR;
    	}

	    // Each call replaces the stored connection, so headers or parameters added to an earlier
	    // one are no longer used.
	    connection = new HttpConnection(0);

	    // 最大リトライ回数：-1
	    connection.setRetries(-1);
	    connection.setContext(this.context);
	    // 通信中断の基準となる時間設定
	    connection.setTimeouts(5000, 10000);
	    // 接続:接続タイプ:リクエストタイプ
	    int open = connection.open(path, 0, 2, 0);

		// Any non-zero open result is reported as PARAMETER_ERROR, not as a network error.
		if (0 != open) {
			return WebApiResultCode.PARAMETER_ERROR;
	    }

        // Session mode sends the key as a Cookie header. Token mode posts it as the first
        // parameter, accessToken, ahead of anything the subclass adds.
        if (useSessionKey) {
            if (null == sessionKey || 0 == sessionKey.length()) {
                return WebApiResultCode.SESSIONKEY_ERROR;
            }
            addHeader("Cookie:" + sessionKey);
        } else {
            // アクセストークンをparamに設定する
            if (null == accessToken || 0 == accessToken.length()) {
                return WebApiResultCode.ACCESS_TOKEN_ERROR;
            }

            boolean result = addParam("accessToken", accessToken);
            if (!result) {
                return WebApiResultCode.PARAMETER_ERROR;
            }
        }

		return WebApiResultCode.RESULT_OK;
	}

	public boolean addHeader(String headerKey) {
		if (null == connection) {
			return false;
		}
		// HttpConnection reports success as 0, which is turned into true here.
		return 0 == connection.addHeader(headerKey);
	}

	/**
	 * <pre>
	 * リクエストにパラメータを追加します。
	 * 
	 * 事前にconnect()を呼び出しておく必要があります。
	 * </pre>
	 * 
	 * @param name パラメータの名前
	 * @param value パラメータの値
	 * @return 追加に成功した場合 true 失敗した場合 false
	 */
	public boolean addParam(String name, int value) {
		if (null == connection) {
			return false;
		}

		int ret = 0;
		// The key is set before the value; if the key fails, no value is set and false is
		// returned. The value is sent as its decimal string.
		ret = connection.setPostKey(name);
		if ( 0 != ret ) {
			return false;
		}
		ret = connection.setPostValue(Integer.toString(value));
		return (0 == ret);
	}

	/**
	 * <pre>
	 * リクエストにパラメータを追加します。
	 * 
	 * 事前にconnect()を呼び出しておく必要があります。
	 * </pre>
	 * 
	 * @param name パラメータの名前
	 * @param value パラメータの値
	 * @return 追加に成功した場合 true 失敗した場合 false
	 */
	public boolean addParam(String name, String value) {
		if (null == connection) {
			return false;
		}

		int ret = 0;
		ret = connection.setPostKey(name);
		if ( 0 != ret ) {
			return false;
		}
		ret = connection.setPostValue(value);
		return (0 == ret);
	}

	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	protected void setConnection(HttpConnection connection) {
		this.connection = connection;
	}

	protected WebApiResultCode receive() {

		// Needs the connection from a successful connect; without one, this call throws
		// NullPointerException.
		connection.connect();

		responseCode = connection.getResponseCode();

		if (HttpURLConnection.HTTP_OK == responseCode) {
	        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Reads the body chunk by chunk: each pass copies the current chunk and then advances,
			// until getReadSize reports 0 or less. An I/O error returns OTHER_ERROR and leaves
			// response unchanged.
			while (connection.getReadSize() > 0) {
				try {
					buffer.write(connection.getBody());
				} catch(IOException e) {
					return WebApiResultCode.OTHER_ERROR;
				}
				connection.readNextBody();
			}

			try {
				// Bytes are joined first and decoded once as UTF-8, so a multi-byte character
				// split across chunks still decodes correctly.
				response = new String(buffer.toByteArray(), "UTF-8");
			} catch (UnsupportedEncodingException e) {
				return WebApiResultCode.OTHER_ERROR;
			}

			return WebApiResultCode.RESULT_OK;

		} else if (400 <= responseCode && 499 >= responseCode) {

			return WebApiResultCode.HTTP_CLIENT_ERROR;

		} else if (500 <= responseCode && 599 >= responseCode) {

			return WebApiResultCode.HTTP_SERVER_ERROR;

		}
		// Every other status ends here, including 304 and other 2xx or 3xx codes; this method does
		// not return HTTP_304_NOT_MODIFIED.
		return WebApiResultCode.HTTP_OTHER_RESPONSE_CODE;
	}


}
