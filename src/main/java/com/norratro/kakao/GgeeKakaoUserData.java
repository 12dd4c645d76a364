/*
 * Holds one Kakao user's id, hashed id, nickname, image URL and message-blocked flag. It is built
 * either from explicit values or from a JSON object, and exposes them through getters only. The
 * JSON constructor reads each field in its own try block. A missing or mistyped key leaves just
 * that field at its default, "" or false. toString formats all five fields for logging.
 */
package com.norratro.kakao;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * kakaoユーザ情報を保持するクラスです。
 */
public final class GgeeKakaoUserData implements noSdkProguardInterface {

	private String mUserId = "";
	private String mHashId = "";
	private String mNickName = "";
	private String mImageUrl = "";
	private boolean mIsMessageBlocked = false;

	GgeeKakaoUserData(String userId, String hashId, String nickname, String imageUrl, boolean isMessageBlocked) {
		mUserId = userId;
		mHashId = hashId;
		mNickName = nickname;
		mImageUrl = imageUrl;
		mIsMessageBlocked = isMessageBlocked;
	}

	GgeeKakaoUserData(JSONObject json) {
		try{
			try {
				mUserId = json.getString("user_id");
			} catch(JSONException e) {}
			try {
				mHashId = json.getString("hashed_talk_user_id");
			} catch(JSONException e) {}
			try {
				// friend_nickname wins only when present and non-empty:
				// {"friend_nickname":"","nickname":"Kim"} yields "Kim". If neither key is usable,
				// the field stays "".
				if(json.has("friend_nickname") &&
						json.getString("friend_nickname").length() != 0) {
					mNickName = json.getString("friend_nickname");
				} else {
					mNickName = json.getString("nickname");
				}
			} catch(JSONException e) {}
			try {
				mImageUrl = json.getString("profile_image_url");
			} catch(JSONException e) {}
			try {
				mIsMessageBlocked = json.getBoolean("message_blocked");
			} catch(JSONException e) {}
		}catch(Exception e){
	    	RuntimeLog.e("GgeeKakaoUserData make error", e);
		}
	}

	/**
	 * kakao user idを返します
	 *
	 * @return kakao user id
	 */
	public String getUserId() {
		return mUserId;
	}

	/**
	 * hash idを返します
	 *
	 * @return hash id
	 */
	public String getHashId() {
		return mHashId;
	}

	/**
	 * nickNameを返します
	 *
	 * @return nickName
	 */
	public String getNickname() {
		return mNickName;
	}

	/**
	 * imageUrlを返します
	 *
	 * @return imageUrl
	 */
	public String getImageUrl() {
		return mImageUrl;
	}

	/**
	 * メッセージをブロックされているかを返します
	 *
	 * @return メッセージがブロックされていれば「true」、それ以外は「false」
	 */
	public boolean isMessageBlocked() {
		return mIsMessageBlocked;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("userid:").append(mUserId).append(", ");
		sb.append("hashid:").append(mHashId).append(", ");
		sb.append("nickname:").append(mNickName).append(", ");
		sb.append("imageurl:").append(mImageUrl).append(", ");
		// Ends with a newline so that consecutive entries log on separate lines.
		sb.append("blocked:").append(mIsMessageBlocked).append("\n");
		return sb.toString();
	}
}
