// Stand-in for the Kakao SDK v1 client (com.kakao.api.Kakao). It is a small Kakao service of its own
// inside the process: the accounts that signed in through KakaoLoginActivity, the token pairs issued
// to them per client id, and their friends (every other account; those who signed in to the same
// client id are app friends). Requests answer from that state on the main thread; an unknown access
// token answers -400, the SDK's "log in again".
package com.kakao.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao {

	public enum LogLevel { Debug, Release }

	public interface KakaoTokenListener {
		void onSetTokens(String accessToken, String refreshToken);
	}

	/** user_id -> nickname of every account of the service. */
	private static final Map<String, String> sAccounts = new LinkedHashMap<String, String>();
	/** access token -> user_id. */
	private static final Map<String, String> sAccessTokens = new HashMap<String, String>();
	/** client id -> user_ids that signed in to that app. */
	private static final Map<String, Set<String>> sAppUsers = new HashMap<String, Set<String>>();
	/** The client the app created last; the login activity hands it the new tokens. */
	private static Kakao sCurrent;
	private static int sRequestId = 0;

	private final String mClientId;
	private LogLevel mLogLevel = LogLevel.Debug;
	private KakaoTokenListener mTokenListener;
	private String mAccessToken;
	private String mRefreshToken;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri) {
		mClientId = clientId;
		synchronized (Kakao.class) {
			sCurrent = this;
		}
	}

	public void setLogLevel(LogLevel level) {
		mLogLevel = level;
	}

	public void setTokenListener(KakaoTokenListener listener) {
		mTokenListener = listener;
	}

	/** Keeps the pair and tells the token listener, as the SDK does after every sign-in. */
	public void setTokens(String accessToken, String refreshToken) {
		mAccessToken = accessToken;
		mRefreshToken = refreshToken;
		if (mTokenListener != null) {
			mTokenListener.onSetTokens(accessToken, refreshToken);
		}
	}

	public boolean hasTokens() {
		return !TextUtils.isEmpty(mAccessToken) && !TextUtils.isEmpty(mRefreshToken);
	}

	/** Answers {"user_id","nickname","hashed_talk_user_id","profile_image_url"} of the signed-in account. */
	public void localUser(final KakaoResponseHandler handler) {
		final int requestId = nextRequestId();
		final String userId = signedInUser();
		JSONObject result = null;
		if (userId != null) {
			synchronized (Kakao.class) {
				result = userJson(userId, "nickname");
			}
		}
		deliver(handler, requestId, result);
	}

	/** Answers {"app_friends_info":[...],"friends_info":[...]} of the signed-in account. */
	public void friends(final KakaoResponseHandler handler) {
		final int requestId = nextRequestId();
		final String userId = signedInUser();
		JSONObject result = null;
		if (userId != null) {
			synchronized (Kakao.class) {
				JSONArray appFriends = new JSONArray();
				JSONArray friends = new JSONArray();
				Set<String> appUsers = sAppUsers.get(mClientId);
				for (String friendId : sAccounts.keySet()) {
					if (friendId.equals(userId)) {
						continue;
					}
					JSONObject friend = userJson(friendId, "friend_nickname");
					if (appUsers != null && appUsers.contains(friendId)) {
						appFriends.put(friend);
					} else {
						friends.put(friend);
					}
				}
				result = new JSONObject();
				try {
					result.put("app_friends_info", appFriends);
					result.put("friends_info", friends);
				} catch (JSONException e) {
					result = null;
				}
			}
		}
		deliver(handler, requestId, result);
	}

	/**
	 * Signs userId in to the current client (creating the account on first use) with a new token
	 * pair, which the current client keeps. Returns false when the app has created no client.
	 */
	static boolean signIn(String userId, String nickname) {
		Kakao kakao;
		String accessToken = UUID.randomUUID().toString();
		synchronized (Kakao.class) {
			kakao = sCurrent;
			if (kakao == null) {
				return false;
			}
			if (!sAccounts.containsKey(userId) || nickname != null) {
				sAccounts.put(userId, nickname != null ? nickname : "user" + userId);
			}
			sAccessTokens.put(accessToken, userId);
			Set<String> appUsers = sAppUsers.get(kakao.mClientId);
			if (appUsers == null) {
				appUsers = new HashSet<String>();
				sAppUsers.put(kakao.mClientId, appUsers);
			}
			appUsers.add(userId);
		}
		kakao.setTokens(accessToken, UUID.randomUUID().toString());
		return true;
	}

	/** A user id for a new account: one more than the number of accounts. */
	static synchronized String newUserId() {
		return String.valueOf(sAccounts.size() + 1);
	}

	private String signedInUser() {
		synchronized (Kakao.class) {
			return mAccessToken == null ? null : sAccessTokens.get(mAccessToken);
		}
	}

	private static synchronized int nextRequestId() {
		return ++sRequestId;
	}

	private static JSONObject userJson(String userId, String nicknameKey) {
		JSONObject json = new JSONObject();
		try {
			json.put("user_id", userId);
			json.put("hashed_talk_user_id", sha1(userId));
			json.put(nicknameKey, sAccounts.get(userId));
			json.put("profile_image_url", "");
			json.put("message_blocked", false);
		} catch (JSONException e) {
			return null;
		}
		return json;
	}

	private static String sha1(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}

	private void deliver(final KakaoResponseHandler handler, final int requestId, final JSONObject result) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (result != null) {
					handler.onComplete(requestId, 200, result);
				} else {
					JSONObject error = new JSONObject();
					try {
						error.put("status", -400);
						error.put("message", "invalid access token");
					} catch (JSONException e) {
						// the handler gets the empty object
					}
					handler.onError(requestId, -400, error);
				}
			}
		});
	}
}
