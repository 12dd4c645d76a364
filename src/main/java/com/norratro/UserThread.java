/*
 * Fetches user data over HTTP GET on a worker thread and posts the parsed result to a callback.
 * The data is the current user's or another user's profile, a page of friends, or a profile image.
 * The constructor picks the request type and builds the URL and header through a setup method.
 * run() sends the request and passes the response to onUserLoaded, onFriendsLoaded or
 * onImageLoaded. Those methods turn JSON into GgeeUser objects through parseUsers and parseUser,
 * or decode a Bitmap. They store the results in fields that a Runnable posted to handler reads on
 * the constructing thread.
 */
package com.norratro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.norratro.service.ServiceEndpoints;
import com.norratro.utils.HttpRequest;
import com.norratro.utils.android.RuntimeLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * スレッドクラス.
 * ユーザ関連のスレッドで使用.
 */
public final class UserThread extends Thread {

    /**
     * Selects both the setup in the constructor and the send path in run(); it holds one of the
     * four constants below.
     */
    private int type;

    /**
     * For the image type, this still holds the #USER_NUMBER# placeholder until run() fills it in.
     */
    private String url;

    /**
     * Holds AccessToken token="..." for profile and friends requests; the image request is sent
     * without a header.
     */
    private String authHeader;

    private HttpRequest connection;

    private static final int TYPE_FETCH_MYSELF = 0;

    private static final int TYPE_FETCH_USER = 1;

    private static final int TYPE_FETCH_FRIENDS = 2;

    private static final int TYPE_FETCH_PROFILE_IMAGE = 3;

    /**
     * Every loaded method treats 0 from execute as success; any exception while sending becomes
     * -1.
     */
    private int resultCode = 0;

    /**
     * startIndex and totalResults are filled only from a friends response, and stay 0 when it
     * lacks them or is not JSON.
     */
    private int startIndex;

    private int totalResults;

    /**
     * Cast in the posted Runnable: to GgeeUserOnUserListener for types 0 to 2, and to
     * GgeeUserOnImageListener for type 3.
     */
    private Object callback;

    /**
     * Null until a response is parsed, and still null after a JSON error, so a success callback
     * can receive null.
     */
    private GgeeUser[] users;


    /**
     * Bound to the constructing thread, which must have a Looper; all callbacks run on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * The URL and auth header are built here on the constructing thread; run() only sends. args[0]
     * is the type. For 0: token, callback. For 1: token, user number, callback. For 2: token,
     * startIndex, count, callback. For 3: GgeeUser, picture type, picture size, format, callback. An
     * unknown type leaves everything unset, and run() then does nothing and never calls back.
     */
    public UserThread(Object... args) {
        type = (Integer) args[0];
        switch (type) {
            case TYPE_FETCH_MYSELF:
                setupUserRequest((String) args[1], null, args[2]);
                break;
            case TYPE_FETCH_USER:
                setupUserRequest((String) args[1], (String) args[2], args[3]);
                break;
            case TYPE_FETCH_FRIENDS:
                setupFriendsRequest((String) args[1], (Integer) args[2], (Integer) args[3], args[4]);
                break;
            case TYPE_FETCH_PROFILE_IMAGE:
                setupImageRequest((GgeeUser) args[1], (String) args[2], (String) args[3], (String) args[4], args[5]);
                break;
            default:
                break;
        }

    }

    @Override
    public void run() {
        super.run();
        switch (type) {
            // Own profile and another user's profile share one path; only the URL built in
            // setupUserRequest differs.
            case TYPE_FETCH_MYSELF:
            case TYPE_FETCH_USER:
                try {
                    connection = new HttpRequest(PurchaseBridge.getInstance().getContext(), url, authHeader, null,
                            "GET");
                    resultCode = connection.execute(null);
                } catch (Exception e) {
                    resultCode = -1;
                }
                // The body is handed over whatever resultCode is; onUserLoaded consults the code
                // itself before choosing the callback.
                onUserLoaded(connection.getResponseBody());
                break;
            case TYPE_FETCH_FRIENDS:
                try {
                    connection = new HttpRequest(PurchaseBridge.getInstance().getContext(), url, authHeader, null,
                            "GET");
                    resultCode = connection.execute(null);
                } catch (Exception e) {
                    resultCode = -1;
                }
                onFriendsLoaded(connection.getResponseBody());
                break;
            case TYPE_FETCH_PROFILE_IMAGE:
                // The image URL is completed with the current user's id at send time: id "123"
                // turns os/v1/images/#USER_NUMBER#/... into os/v1/images/123/....
                String userNumber = PurchaseBridge.getInstance().getUserId();
                url = url.replaceAll("#USER_NUMBER#", userNumber);
                try {
                    connection = new HttpRequest(PurchaseBridge.getInstance().getContext(), url, null, null,
                            "GET");
                    // The response is read back as raw bytes through getResponseBytes rather than
                    // as text.
                    resultCode = connection.execute("BUFFER");
                } catch (Exception e) {
                    resultCode = -1;
                }
                onImageLoaded(connection.getResponseBytes());
                break;
            default:
                break;
        }
    }

    /**
     * Returns null for a null entry. Each of the six keys is read in its own try, so a missing key
     * leaves only that value null; an entry without "bloodType" still yields a user with the other
     * five.
     */
    private GgeeUser parseUser(JSONObject entry) {
        GgeeUser ret = null;
        if (entry != null) {
            ret = new GgeeUser();
            String gender = null;
            String nickname = null;
            String id = null;
            String birthday = null;
            String blood = null;
            String profile = null;
            try {
                gender = entry.getString("gender");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                nickname = entry.getString("nickname");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                id = entry.getString("id");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                birthday = entry.getString("birthday");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                blood = entry.getString("bloodType");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            try {
                profile = entry.getString("aboutMe");
            } catch (JSONException e) {
                RuntimeLog.E("Exception :: " + e.toString());
            }
            ret.set(id, nickname, birthday, profile, gender, blood);
        }
        return ret;

    }

    /**
     * Written on the worker thread and read by the posted Runnable; it stays null unless the
     * request succeeded and the bytes decoded.
     */
    Bitmap bitmap;

    /**
     * プロフィール画像取得リクエスト送信結果に対するコールバック.
     *
     * @param imageData
     *            画像データ.
     */
    void onImageLoaded(byte[] imageData) {
        if (resultCode == 0) {
            // decodeByteArray returns null for bytes it cannot decode, and the check below reports
            // that as a failure.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {

                final GgeeUserOnImageListener listener = (GgeeUserOnImageListener) callback;
                // A decode failure with resultCode 0 therefore calls onFailure(0).
                if (resultCode != 0 || bitmap==null) {
                    listener.onFailure(resultCode);
                } else {
                    listener.onSuccess(bitmap);
                }
            }
        });

    }

    /**
     * ユーザ情報取得リクエスト送信結果に対するコールバック.
     *
     * @param response
     *            ユーザ情報取得リクエストの返却値.
     */
    void onUserLoaded(String response) {
        if (response != null) {
            JSONObject user = null;
            try {
                JSONObject responseData = new JSONObject(response);
                // A body without an "entry" object throws here before users is created, so users
                // stays null.
                user = responseData.getJSONObject("entry");
                
                users = new GgeeUser[1];
                users[0] = parseUser(user);
                
            } catch (JSONException e) {
                RuntimeLog.e("Exception :: " + e.toString());
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
				
				final GgeeUserOnUserListener listener = (GgeeUserOnUserListener) callback;
				// Success depends only on resultCode, so a 0 result with unparsable JSON still
				// calls onSuccess with users null. The literals 0 and 1 stand where
				// onFriendsLoaded passes startIndex and totalResults.
				if (resultCode == 0) {
		         listener.onSuccess(0, 1, users);
		        } else {
		        	listener.onFailure(resultCode);
		      }
            }
        });

    }

    /**
     * 友達情報取得リクエスト送信結果に対するコールバック.
     *
     * @param response
     *            リクエストの返却値.
     */
    void onFriendsLoaded(String response) {
        if (response != null) {
            JSONObject friendData = null;
            try {
                friendData = new JSONObject(response);
                // Both counts are read in one try: if "startIndex" is missing, "totalResults" is
                // not read either and keeps its earlier value.
                startIndex = friendData.getInt("startIndex");
                totalResults = friendData.getInt("totalResults");
            } catch (JSONException e) {
                RuntimeLog.e("Exception :: " + e.toString());
            }
            // parseUsers parses the same text again independently, so the list is still read when
            // the counts were missing.
            users = parseUsers(response);
        }
        // リスナー処理.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final GgeeUserOnUserListener listener = (GgeeUserOnUserListener) callback;
                if (resultCode == 0) {
                    // For example, a page starting at 1 of 42 friends with 10 entries gives
                    // onSuccess(1, 42, users) with ten users.
                    listener.onSuccess(startIndex, totalResults, users);
                } else {
                    listener.onFailure(resultCode);
                }
            }
        });
    }

    /**
     * A missing or empty "entry" array, or a response that is not valid JSON, yields null, not a
     * zero-length array. Entries that fail to parse leave null slots.
     */
    private GgeeUser[] parseUsers(String response) {

        JSONArray entries = null;
        try {
            JSONObject userData = new JSONObject(response);
            // getJSONArray throws when "entry" is missing or not an array, leaving entries null.
            entries = userData.getJSONArray("entry");
        } catch (JSONException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        GgeeUser[] friends = null;
        if (entries == null || entries.length() < 1) {
            friends = null;
        } else {
            friends = new GgeeUser[entries.length()];

            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = null;
                try {
                    entry = entries.getJSONObject(i);
                    friends[i] = parseUser(entry);
                } catch (JSONException e) {
                    RuntimeLog.e("Exception :: " + e.toString());
                }
            }
        }
        return friends;

    }

    /**
     * ユーザ情報の取得準備.
     *
     * @param token
     *            アクセストークン.
     * @param userNumber
     *            ユーザID. null の場合は自分.
     * @param callback
     *            コールバック.
     */
    void setupUserRequest(String token, String userNumber, Object callback) {
        // A user number goes into the path as given: "123" gives
        // os/v1/rest/people/123/@self?fields=..., and null selects @me.
        if (userNumber != null) {
            url = ServiceEndpoints.getInstance().getSocial(2) + "os/v1/rest/people/" + userNumber
                    + "/@self?fields=id,nickname,birthday,gender,aboutMe,bloodType";

        } else {
            url = ServiceEndpoints.getInstance().getSocial(2)
                    + "os/v1/rest/people/@me/@self?fields=id,nickname,birthday,gender,aboutMe,bloodType";
        }
        // For token "abc", the header is AccessToken token="abc".
        authHeader = "AccessToken token=\"" + token + "\"";
        this.callback = callback;
    }

    /**
     * 友達情報の取得準備.
     *
     * @param token
     *            アクセストークン.
     * @param startIndex
     *            取得開始位置.
     * @param count
     *            取得件数.
     * @param callback
     *            コールバック.
     */
    void setupFriendsRequest(String token, int startIndex, int count, Object callback) {
        // count and startIndex are not range-checked here. Count 10 and startIndex 1 give
        // ?count=10&startIndex=1&fields=id,nickname,birthday,gender,aboutMe,bloodType.
        url = ServiceEndpoints.getInstance().getSocial(2)
                + "os/v1/rest/people/@me/@friends?count="
                + count + "&startIndex=" + startIndex + "&fields=id,nickname,birthday,gender,aboutMe,bloodType";
        authHeader = "AccessToken token=\"" + token + "\"";
        this.callback = callback;
    }

    /**
     * プロフィール画像の取得準備.
     *
     * @param user
     *            ユーザ情報.
     * @param pictureType
     *            画像タイプ.
     * @param pictureSize
     *            画像サイズ.
     * @param format
     *            画像フォーマット. null の場合は指定しない.
     * @param callback
     *            コールバック.
     */
    void setupImageRequest(GgeeUser user, String pictureType, String pictureSize, String format, Object callback) {
        StringBuilder buf = new StringBuilder(1024);
        // The user number is left as the #USER_NUMBER# placeholder, which run() replaces at send
        // time.
        buf.append(ServiceEndpoints.getInstance().getSocial(2) + "os/v1/images/#USER_NUMBER#/" + pictureType
                + "/" + pictureSize);
        // A null format adds no query, so the URL ends at the picture size; format "png" appends
        // ?format=png.
        if (format != null) {
            buf.append("?format=" + format);
        }
        url = buf.toString();
        // authHeader is not set for this type, and run() sends the image request without a header.
        this.callback = callback;
    }

}
