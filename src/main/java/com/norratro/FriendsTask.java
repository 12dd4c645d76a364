/*
 * Runs one of three social API calls on a background thread and hands the outcome to a listener on
 * the thread that constructed the task, because the Handler field is created during construction.
 * The varargs array passed to the constructor carries the operation selector first, the listener
 * second, and per-operation arguments after that, all read by position. Each operation checks its
 * inputs, then the consumer key and secret, connectivity and the user id where it uses them, then
 * makes the request and writes into the shared resultCode, friends and inviteInfo fields. Apart
 * from an early return on a missing listener, each exit path of an operation ends in its notify
 * method. That method posts a Runnable, so the listener reads those fields only after the worker
 * has finished writing them.
 */
package com.norratro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;

import com.norratro.service.ServiceEndpoints;
import com.norratro.utils.AppConfig;
import com.norratro.utils.HttpRequest;
import com.norratro.utils.OAuthRequest;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.utils.service.SessionCookieUtil;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsTask extends Thread
{

    /** result */
    private int                         resultCode      = 0;

    /** listener */
    private GgeeInviteListener          listener;

    /** 実態のmethodの引数 */
    private Object[]                    args;

    /** friends returned by getFriends */
    private List<GgeeInviteFriendInfo>  friends         = null;

    /**
     * Assigned only when getInviteInfo receives a non-empty body, so on every failure path the
     * listener receives null here.
     */
    private GgeeInviteInfo              inviteInfo      = null;

    /** network状態取得用 */
    private ConnectivityManager         connectivityManager;

    /** handler */
    private Handler                     handler         = new Handler();

    /**
     * Query parameter names that createGetFriendsParams joins with "=" to form name=value strings.
     */
    private static final String ITEM_START_INDEX 		= "startIndex";
    private static final String ITEM_COUNT 				= "count";
    private static final String ITEM_FIELDS 			= "fields";
    /**
     * Field names placed first in the fields parameter, before the thumbnail URL field names.
     */
    private static final String FIELDS_ID               = "id";
    private static final String FIELDS_NICKNAME         = "nickname";

    /**
     * @param object Object[]
     */
    public FriendsTask(Object ... object)
    {
        // Positional layout by operation: getFriends reads [2] start index (Integer), [3] count
        // (Integer) and [4] thumbnail type list or null; sendInvite reads [2] message and [3]
        // recipient list; getInviteInfo reads [2] SNS type (Integer).
        args = object;
    }

    @Override
    public void run()
    {
        super.run();
        Integer methodType = (Integer) args[0];// method取得
        listener = (GgeeInviteListener) args[1];// 処理を終えた後通知するlistener取得
        // network状態取得用
        connectivityManager = (ConnectivityManager) PurchaseBridge.getInstance().getContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Selector 1 fetches friends, 2 sends an invite and 3 loads invite-page info; any other
        // value ends the thread without any callback.
        switch (methodType) {

        case 1:
            getFriends();
            break;
        case 2:
            sendInvite();
            break;
        case 3:
            getInviteInfo();
            break;
        default:
            break;
        }

    }

    /**
     * ユーザーの未プレイのフレンド情報を取得する
     */
    private void getFriends()
    {
        // jsb層の登録状況を確認
        if (listener == null) {
            RuntimeLog.v("getFriends not set listener");
            return;
        }
        // 引数で何を取得するのか判定
        Integer startIndex = (Integer) args[2];
        // Passed on unboxed, so createGetFriendsParams receives plain ints for both start index
        // and count.
        Integer count = (Integer) args[3];
        List<Integer> thumbnailTypeList = (List<Integer>) args[4];
        
        // Url生成
        String getFriendUrl = ServiceEndpoints.getInstance().getSocialGameApi(1);
        StringBuffer urlBuffer = new StringBuffer();
        // Yields <base>os/v1/rest/invite/@me/@self/@app; the query string is appended to this same
        // buffer only after the authorization header has been built.
        urlBuffer.append(getFriendUrl).append("os/v1/rest")
                .append(String.format("/invite/%s/%s/%s", "@me", "@self", "@app"));
        
        // param作成
        List<String> paramsList = createGetFriendsParams(startIndex, count.intValue(), thumbnailTypeList);
        // A null list means the start index or count was rejected; createGetFriendsParams already
        // set RESULT_ERROR_BAD_ARGUMENT, and friends is still null, so the listener gets a count
        // of 0.
        if(paramsList == null){
            notifyFriendsResult();
            return;
        }
        
        // Key and secret are looked up for the current app mode; either one being null stops the
        // request before any network check.
        String consumerKey = AppConfig.getConsumerKey(PurchaseBridge.getInstance().getContext(),
                PurchaseBridge.getInstance().getAppMode());
        String consumerSecret = AppConfig.getConsumerSecret(PurchaseBridge.getInstance().getContext(),
                PurchaseBridge.getInstance().getAppMode());
        // key,secretが設定されているかどうか確認
        if (consumerKey == null || consumerSecret == null) {
            RuntimeLog.v("getFriends not set key/secret");
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            notifyFriendsResult();
            return;
        }
        // ネットワーク接続できるか実態を確認
        if (!NetworkUtil.isConnected(connectivityManager)) {
            RuntimeLog.v("getFriends network connect error");
            resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
            notifyFriendsResult();
            return;
        }
        
        // ユーザー番号
        String userNumber = PurchaseBridge.getInstance().getUserId();
        // An empty user id cannot be used for signing, so the call ends with RESULT_ERROR_UNKNOWN.
        if (userNumber.equals("")) {
            RuntimeLog.v("getFriends not userNumber");
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            notifyFriendsResult();
            return;
        }
        
        // 認証
        OAuthRequest authRequest = new OAuthRequest();
        // The bare URL and paramsList are handed over separately; any nonzero return aborts with
        // RESULT_ERROR_UNKNOWN before a connection is made.
        int connectResult = authRequest.buildAuthHeaderWithParams("GET", urlBuffer.toString(), paramsList,
                userNumber, consumerKey, consumerSecret);
        if (connectResult != 0) {
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            notifyFriendsResult();
            return;
        }
        // 接続
        String auth = authRequest.getAuthorization();
        
        // URLにパラメータを追加
        for (int i = 0; i < paramsList.size(); i++) {
            // The first parameter is joined with "?" and the rest with "&", e.g.
            // ...@app?fields=id,nickname,thumbnailUrl&startIndex=1&count=10.
            if (i == 0) {
                urlBuffer.append("?");
            } else {
                urlBuffer.append("&");
            }
            urlBuffer.append(paramsList.get(i));
        }
        
        HttpRequest getFriendRequest;
        try {
            getFriendRequest = new HttpRequest(PurchaseBridge.getInstance().getContext(), urlBuffer.toString(),
                    auth, null, "GET");

            getFriendRequest.setContentType(1);
            connectResult = getFriendRequest.execute(null);
            RuntimeLog.v("getFriends connect result:" + connectResult);
            // A 0 from execute is treated as success and the body is parsed into friends.
            if (connectResult == 0) {
                resultCode = GgeeSdk.RESULT_SUCCESS;
                parseFriendList(getFriendRequest.getResponseBody());
                // If parsing failed, friends is null and size() throws, which the catch turns into
                // RESULT_ERROR_UNKNOWN; an empty page with a start index above 1, e.g. startIndex
                // 31 with only 20 friends, is reported as a bad argument.
                if (friends.size() == 0 
                        && startIndex.intValue() > 1) {
                    // startIndexが範囲外
                    resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
                }
            } else if (connectResult == 404) {
                // For start index 0 or 1, a 404 means there are no friends, so it is reported as
                // success with an empty list; a higher start index is treated as out of range.
                if (startIndex.intValue() > 1) {
                    resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
                } else {
                    resultCode = GgeeSdk.RESULT_SUCCESS;
                    friends = new ArrayList<GgeeInviteFriendInfo>();
                }
            } else if (connectResult / 100 == 5) {
                // Integer division groups any 5xx together, e.g. 503 / 100 == 5.
                resultCode = GgeeSdk.RESULT_ERROR_SYSTEM;
            } else
                if (connectResult == -1) {
                // 通信時に発生したエラー
                resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
            } else {
                // その他のエラー
                resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            }
        } catch (Exception e) {
            // Any exception from request construction, execution or the size check above ends as
            // RESULT_ERROR_UNKNOWN, keeping whatever friends already holds.
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
        }
        // Reached on every path after signing, so exactly one callback follows each request
        // attempt.
        notifyFriendsResult();
    }
    
    /**
     * Builds up to three strings in this order: fields, startIndex, count; it returns null as soon
     * as the start index or the count fails validation.
     */
    private List<String> createGetFriendsParams(int startIndex,int count,List<Integer> thumbnailTypeList){
        RuntimeLog.v("createGetFriendsParams");
        List<String> paramsList = new ArrayList<String>();

        // フィールド指定
        StringBuffer fields = new StringBuffer();
        fields.append(ITEM_FIELDS).append("=");
        fields.append(FIELDS_ID);
        fields.append(",").append(FIELDS_NICKNAME);
        fields.append(",").append("thumbnailUrl");
        // With a null list only id, nickname and thumbnailUrl are requested; unknown type codes
        // are ignored, and a repeated code appends its field name again.
        if(thumbnailTypeList != null){
            for (int i=0;i<thumbnailTypeList.size();i++) {
                switch (thumbnailTypeList.get(i)) {
                case GgeeInvite.GET_INVITE_FIELDS_THUMBNAIL_SMALL:
                    fields.append(",").append("thumbnailUrlSmall");
                    break;
                case GgeeInvite.GET_INVITE_FIELDS_THUMBNAIL_SMALL_LONG:
                    fields.append(",").append("thumbnailUrlSmallLong");
                    break;
                case GgeeInvite.GET_INVITE_FIELDS_THUMBNAIL_MEDIUM:
                    fields.append(",").append("thumbnailUrlMedium");
                    break;
                case GgeeInvite.GET_INVITE_FIELDS_THUMBNAIL_LARGE:
                    fields.append(",").append("thumbnailUrlLarge");
                    break;
                default:
                    break;
                }
            }
        }
        paramsList.add(fields.toString());

        // start index
        StringBuffer startIndexStr = new StringBuffer();
        // A negative start is rejected only after the fields string has been built, and that
        // string is discarded with the rest of the list.
        if (startIndex < 0) {
            RuntimeLog.v("createGetFriendsParams startIndex error:" + startIndex);
            resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
            return null;
        }else{
            // 0は1として扱う
            if(startIndex == 0){
                // 0 and 1 therefore request the same first page, and both are later treated as the
                // first page for 404 and empty results.
                startIndex = 1;
            }
            startIndexStr.append(ITEM_START_INDEX).append("=").append(startIndex);
            paramsList.add(startIndexStr.toString());
        }

        // count
        StringBuffer countStr = new StringBuffer();
        // The count must be between 1 and 15 inclusive, e.g. 0 or 16 returns null with
        // RESULT_ERROR_BAD_ARGUMENT.
        if (count <= 0 || 15 < count) {
            RuntimeLog.v("createGetFriendsParams count error:" + count);
            resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
            return null;
        }else{
            countStr.append(ITEM_COUNT).append("=").append(count);
            paramsList.add(countStr.toString());
        }
        return paramsList;
    }

    /**
     * convert from response json to info list
     * 
     * @param responseStr response body
     */
    private void parseFriendList(String responseStr)
    {
        // Expects a top-level "entry" array of objects; a missing key or a non-object element
        // throws JSONException, which resets friends to null and sets RESULT_ERROR_UNKNOWN.
        try {
            JSONObject responseobject = null;
            JSONArray jsonentry = null;
            
            responseobject = new JSONObject(responseStr);
            jsonentry = responseobject.getJSONArray("entry");
            friends = new ArrayList<GgeeInviteFriendInfo>();
            for(int i=0;i<jsonentry.length();i++){
                JSONObject entryObject = jsonentry.getJSONObject(i);
                // Each entry is passed to GgeeInviteFriendInfo as its JSON text, not as a
                // JSONObject.
                GgeeInviteFriendInfo friendInfo = new GgeeInviteFriendInfo(entryObject.toString());
                friends.add(friendInfo);
            }
        } catch (JSONException e) {
            RuntimeLog.e("createFriendInfoList error",e);
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            friends = null;
        }
    }

    /**
     * 結果をlistenerに通知
     */
    private void notifyFriendsResult()
    {
        // resultCode and friends are read inside the Runnable when it runs on the handler thread,
        // not captured at this point.
        RuntimeLog.v("onResultForGetFriends result:" + resultCode);
        handler.post(new Runnable() {
            public void run()
            {
                // The reported count is derived from the list, so a null list gives 0 rather than
                // failing.
                int resultCnt = 0;
                if (friends != null) {
                    resultCnt = friends.size();
                }
                // listener is non-null here because getFriends returns before any notify when it
                // is missing.
                listener.onGetNotPlayFriendsResult(resultCode, friends, resultCnt);
            }
        });
    }

    /**
     * Checks key and secret, connectivity and user id before validating the message and
     * recipients, so a bad argument on an offline device is reported as RESULT_ERROR_NETWORK.
     */
    private void sendInvite()
    {
        RuntimeLog.v("sendInvite()");
        String message = (String) args[2];
        List<GgeeInviteFriendInfo> recipients = (List<GgeeInviteFriendInfo>) args[3];
        
        // Url生成
        String sendInviteUrl = ServiceEndpoints.getInstance().getSocialGameApi(1);
        StringBuffer urlBuffer = new StringBuffer();
        urlBuffer.append(sendInviteUrl).append("os/v1/rest")
                .append(String.format("/invite/%s/%s/%s", "@me", "@self", "@app"));
        
        String consumerKey = AppConfig.getConsumerKey(PurchaseBridge.getInstance().getContext(),
                PurchaseBridge.getInstance().getAppMode());
        String consumerSecret = AppConfig.getConsumerSecret(PurchaseBridge.getInstance().getContext(),
                PurchaseBridge.getInstance().getAppMode());
        // key,secretが設定されているかどうか確認
        if (consumerKey == null || consumerSecret == null) {
            RuntimeLog.v("sendInvite not set key/secret");
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            notifySendInviteResult();
            return;
        }
        // ネットワーク接続できるか実態を確認
        if (!NetworkUtil.isConnected(connectivityManager)) {
            RuntimeLog.v("sendInvite network connect error");
            resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
            notifySendInviteResult();
            return;
        }
        
        // ユーザー番号
        String userNumber = PurchaseBridge.getInstance().getUserId();
        if (userNumber.equals("")) {
            RuntimeLog.v("sendInvite not userNumber");
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            notifySendInviteResult();
            return;
        }
        
        // 認証
        OAuthRequest authRequest = new OAuthRequest();
        // No parameter list is supplied for signing; the JSON body is built only after this call.
        int connectResult = authRequest.buildAuthHeaderWithParams("POST", urlBuffer.toString(), null, userNumber,
                consumerKey, consumerSecret);
        if (connectResult != 0) {
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            notifySendInviteResult();
            return;
        }
        // 接続
        String auth = authRequest.getAuthorization();
        
        // Postdata作成
        String postData = createSendInvitePostData(message,recipients);
        
        // A null body means validation failed and createSendInvitePostData already set resultCode.
        if(postData == null){
            notifySendInviteResult();
            return;
        }
        
        HttpRequest sendInviteRequest = null;
        try {
            sendInviteRequest = new HttpRequest(PurchaseBridge.getInstance().getContext(), urlBuffer.toString(),
                    auth, postData, "POST");

            sendInviteRequest.setContentType(1);
            connectResult = sendInviteRequest.execute(null);
            RuntimeLog.v("sendInvite connect result:" + connectResult);
            // Both 0 and 201 are counted as success; every other non-5xx code except -1 falls
            // through to RESULT_ERROR_UNKNOWN.
            if (connectResult == 0 || connectResult == 201) {
                resultCode = GgeeSdk.RESULT_SUCCESS;
            } else if (connectResult / 100 == 5) {
                resultCode = GgeeSdk.RESULT_ERROR_SYSTEM;
            } else
                if (connectResult == -1) {
                // 通信時に発生したエラー
                resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
            } else {
                // その他のエラー
                resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            }
        } catch (Exception e) {
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
        }
        notifySendInviteResult();
        
    }
    
    /**
     * Produces {"message":..., "recipients":[uid, ...]}; the message must be non-null and at most
     * 140 characters (an empty message passes), and at least one recipient is required.
     */
    private String createSendInvitePostData(String message, List<GgeeInviteFriendInfo> recipients){
        
        JSONObject postObject = new JSONObject();
        try {
            // message
            if(message == null || 
                    message.length() > 140){
                // The length is logged only when the message is non-null, so a null message logs
                // "null".
                RuntimeLog.v("createSendInvitePostData message length error:" + (message == null ? null : message.length()));
                resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
                return null;
            }else{
                postObject.put("message", message);
            }
            
            // friends
            if(recipients == null || recipients.size() == 0){
                // A null list and an empty list are rejected in the same way.
                RuntimeLog.v("createSendInvitePostData not set friends");
                resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
                return null;
            }else{
                JSONArray jsonUids = new JSONArray();
                for (int i = 0; i < recipients.size(); i++) {
                    // Only the uid of each recipient is sent, in list order and with duplicates
                    // kept.
                    String uid = recipients.get(i).getUid();
                    jsonUids.put(uid);
                }
                postObject.put("recipients", jsonUids);
            }
        } catch (Exception e) {
            RuntimeLog.e(" Invite Postdata create error",e);
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
            return null;
        }
        return postObject.toString();
    }

    /**
     * 結果をlistenerに通知
     */
    private void notifySendInviteResult()
    {
        RuntimeLog.v("onResultForSendInvite result:" + resultCode);
        // The other two operations check listener before doing any work, but sendInvite checks it
        // only here, so with no listener the request is still sent and its result is dropped.
        if (listener != null) {
            handler.post(new Runnable() {

                public void run()
                {
                    listener.onSendInvitesionToFriendsResult(resultCode);
                }
            });
        }
    }

    /**
     * 招待ページの情報を取得する
     */
    private void getInviteInfo()
    {
        // Unlike the other operations, this one uses no consumer key, secret or user id;
        // requestInviteInfo relies on SessionCookieUtil instead.
        if (listener == null) {
            RuntimeLog.v("getOtherInfo not set listener");
            return;
        }
        
        // args[2] must be an Integer.
        int snsType = ((Integer) args[2]).intValue();
        
        // snsType must be 1 to 3; anything else ends with -5.
        if (snsType < 1
                || snsType > 3) {
            RuntimeLog.v("getOtherInfo not userNumber");
            resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
            notifyInviteInfoResult();
            return;
        }
        
        // jacketのURLを引数で受け取った値に応じて生成
        StringBuffer urlStr = new StringBuffer();
        // The SNS type is the last path segment, for example ".../extinvite/<appId>/2".
        urlStr.append(ServiceEndpoints.getInstance().getJacket(2)).append(
                String.format("jacket/1.0.0/rest/extinvite/%s/%s", 
                        com.norratro.service.ServiceManager.getInstance().getAppId(), Integer.valueOf(snsType)));
        
        // ネットワーク接続できるか実態を確認
        if (!NetworkUtil.isConnected(connectivityManager)) {
            // The URL is built before this check, so an unreachable network still costs the
            // endpoint and app id lookups.
            RuntimeLog.v("getOtherInfo network connect error");
            resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
            notifyInviteInfoResult();
            return;
        }

        // connect
        String info = requestInviteInfo(urlStr.toString());
        
        // An empty string means failure, with resultCode already set by requestInviteInfo. A 2xx
        // response with an empty body leaves resultCode at its initial 0 and inviteInfo null.
        if (!info.equals("")) {
            // Overwrites any resultCode that requestInviteInfo set, which is only possible when a
            // body was read.
            resultCode = GgeeSdk.RESULT_SUCCESS;
            // The raw body text and the already validated SNS type are handed to GgeeInviteInfo.
            inviteInfo = new GgeeInviteInfo(info, snsType);
        }
        notifyInviteInfoResult();
    }
    
    /**
     * Returns the decoded body for any 2xx status and "" otherwise; on failure it sets resultCode
     * directly rather than returning a code.
     */
    private String requestInviteInfo(String urlStr){
        String responseString = "";
        try {
            // connect
            SessionCookieUtil.getKey(PurchaseBridge.getInstance().getContext(), urlStr
                    ,true,true);
            // SessionCookieUtil.getKey runs first, before the connection is created and opened.
            HttpConnection con = new HttpConnection(0);
            con.setRetries(-1);
            con.setContext(PurchaseBridge.getInstance().getContext());
            con.open(urlStr, 0, 2, 0);
            con.connect();
            
            // Any status from 200 to 299 is read as a body, not only 200.
            if (con.getResponseCode() / 100 == 2) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                
                // Each pass appends getReadSize() bytes from getBody(); the loop ends when that
                // size is 0 or readNextBody returns nonzero.
                while (con.getReadSize() > 0) {
                    baos.write(con.getBody(), 0, con.getReadSize());
                    if (con.readNextBody() != 0) {
                        break;
                    }
                }
                responseString = new String(baos.toByteArray(),"UTF-8");
            } else {
                // Statuses are mapped as 5xx to RESULT_ERROR_SYSTEM and -1 to
                // RESULT_ERROR_NETWORK; anything else, e.g. 404, becomes RESULT_ERROR_UNKNOWN.
                RuntimeLog.e("getOtherInfoConnection HTTP request error");
                // HTTPステータスが5xxの場合:サーバ側エラー
                if (con.getResponseCode() / 100 == 5) {
                    resultCode = GgeeSdk.RESULT_ERROR_SYSTEM;
                } else if (con.getResponseCode() == -1) {
                    // 通信時に発生したエラー
                    resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
                } else {
                    // その他のエラー
                    resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("getOtherInfoConnection error", e);
            // An exception can occur after some bytes were read, but responseString is still "",
            // so the caller sees a failure.
            resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
        }
        return responseString;
    }
    
    private void notifyInviteInfoResult()
    {
        // Called only after the listener check in getInviteInfo, so the Runnable can call the
        // listener directly.
        RuntimeLog.v("onResultGetOtherInfo result:" + resultCode);
        handler.post(new Runnable() {

            public void run()
            {
                // inviteInfo is null on every path except a non-empty successful body.
                listener.onRequestInfoResult(resultCode, inviteInfo);
            }
        });
    }
}
