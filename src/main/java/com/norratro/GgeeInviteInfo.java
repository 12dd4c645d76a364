/*
 * Parses the server's invite answer once, in the constructor, into a message and a URL, and keeps
 * the raw JSON text and the SNS type beside them; the getters only return what was stored.
 */
package com.norratro;

import com.norratro.utils.android.RuntimeLog;

import org.json.JSONObject;

/**
 * <h3>招待ページの情報を格納するクラスです。</h3>
 * <br>
 * {@link GgeeInvite#requestInfo(int)}の結果として{@link GgeeInviteListener}に渡されます。
 * The server answers a JSON object with the invite message and the invite page URL.
 */
public class GgeeInviteInfo {

	// JSON key
	private static final String JSON_NAME_MESSAGE = "message";
	private static final String JSON_NAME_URL = "url";

	/** 受信したJSON */
	private String mJsonString;

	/** SNS type ({@link GgeeInvite#SNS_TYPE_FACEBOOK} etc.) */
	private int mSnsType;

	/** 招待メッセージ */
	private String mMessage;

	/** 招待ページURL */
	private String mUrl;

	/**
	 * コンストラクタ
	 * 内部で利用しています。
	 *
	 * @param jsonString サーバーからの値
	 * @param snsType SNS type
	 */
	public GgeeInviteInfo(String jsonString, int snsType) {
		// A missing key leaves its field null; a body that is not JSON is logged and kept as is.
		RuntimeLog.v("GgeeInviteInfo( " + jsonString + " )");
		mJsonString = jsonString;
		mSnsType = snsType;
		try {
			// A null or non-JSON body throws here and lands in the catch. That leaves the message
			// and URL null, while the raw text and the SNS type are kept.
			JSONObject json = new JSONObject(jsonString);
			// isNull is true both for a missing key and for a JSON null:
			// {"message":"Hi","url":null} gives the message "Hi" and a null URL.
			if (!json.isNull(JSON_NAME_MESSAGE)) {
				mMessage = json.getString(JSON_NAME_MESSAGE);
			}
			if (!json.isNull(JSON_NAME_URL)) {
				mUrl = json.getString(JSON_NAME_URL);
			}
		} catch (Exception e) {
			RuntimeLog.e("Invite info Json format error", e);
		}
	}

	/**
	 * @return SNS type
	 */
	public int getSnsType() {
		return mSnsType;
	}

	/**
	 * @return 招待メッセージ, or null
	 */
	public String getMessage() {
		return mMessage;
	}

	/**
	 * @return 招待ページURL, or null
	 */
	public String getUrl() {
		return mUrl;
	}

	/**
	 * @return 受信したJSON
	 */
	public String getJsonString() {
		return mJsonString;
	}
}
