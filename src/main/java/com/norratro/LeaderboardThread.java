/*
 * Runs one leaderboard request on a worker thread and posts the outcome to a
 * GgeeLeaderboardListener. The request either submits a score for the current user or fetches a
 * page of scores. The constructor only stores the arguments; run() reads the request type and
 * listener and calls submitScore or getScores. Each of these builds a REST URL and checks the
 * consumer key and secret, the network and the user number. It then signs with OAuthRequest, sends
 * with HttpRequest and maps the response to a GgeeSdk result code. The code and any score table
 * are kept in fields and read by a Runnable posted to handler.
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
import com.norratro.utils.service.NetworkUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * スレッドクラス.
 * リーダーボード（スコア）に対する一部リクエストは、本クラスから非同期で行う.
 */
public class LeaderboardThread extends Thread {

	/**
	 * Layout: [0] request type and [1] listener. Type 0 adds the leaderboard id and a Long score.
	 * Type 1 adds the leaderboard id, friends type, period type, startIndex, count and a
	 * List<Integer> of extra fields.
	 */
	private Object[] args;

	/**
	 * Obtained inside run(), so the network check sees the state at send time rather than at
	 * construction.
	 */
	private ConnectivityManager connectivityManager;

	/**
	 * Written on the worker thread and read by the posted Runnables when they run; every path
	 * writes it before posting.
	 */
	private int resultCode = 0;

	/**
	 * Stays null unless a fetch returns 0 and its body parses, so the listener receives null on
	 * the other paths.
	 */
	private GgeeLeaderboardScoreTable scoreTable;

	/**
	 * Created by the constructing thread, which must have a Looper; every callback runs on that
	 * thread.
	 */
	private Handler handler = new Handler();

	private GgeeLeaderboardListener listener;

	/**
	 * Nothing is cast here, so a wrong argument type fails only inside run() on the worker thread.
	 */
	public LeaderboardThread(Object... args) {
		RuntimeLog.v("GgeeLeaderboardThread");
	    this.args = args;
	}

	/**
	 * リーダーボード（スコア）に対する一部リクエストを非同期で行う.
	 * RequestType - 0:スコア送信, 1:スコア取得
	 */
	@Override
	public void run() {
	    super.run();
	    RuntimeLog.v("GgeeLeaderboardThread run");

	    // A type other than 0 or 1 matches no case, so nothing is sent and no callback is made.
	    int requestType = (Integer) args[0];
	    listener = (GgeeLeaderboardListener) args[1];
		connectivityManager = (ConnectivityManager)PurchaseBridge.getInstance().getContext().getSystemService(
				Context.CONNECTIVITY_SERVICE);

	    switch(requestType){

		    case 0:					submitScore();			break;  // スコア送信
		    case 1:					getScores();				break;  // スコア取得

	    }

	}

	/**
	 * リーダーボード/スコア送信
	 */
	private void submitScore(){

	    RuntimeLog.v("submitScore start");

	    String leaderboardId = (String) args[2];
	    Long score = (Long) args[3];

	    //------------------------------
	    // 送信クエリ文字列
	    //------------------------------
	    StringBuffer InterfaceUrl = new StringBuffer();
	    // For leaderboard id "lb1", the URL becomes the endpoint base followed by
	    // os/v1/rest/leaderboards/lb1/scores/@me/@self/daily.
	    InterfaceUrl.append(ServiceEndpoints.getInstance().getSocialGameApi(1));
		InterfaceUrl.append("os/v1/rest");
		InterfaceUrl.append(String.format("/leaderboards/%s/scores/%s/%s/%s", leaderboardId, "@me", "@self", "daily"));  // reset は daily 固定
		String requestUrl = InterfaceUrl.toString();

	    //------------------------------
	    // OAuth認証
	    //------------------------------
	    String consumerKey = AppConfig.getConsumerKey(PurchaseBridge.getInstance().getContext(),
	    		PurchaseBridge.getInstance().getAppMode() );
	    String consumerSecret = AppConfig.getConsumerSecret(PurchaseBridge.getInstance().getContext(),
	    		PurchaseBridge.getInstance().getAppMode() );
	    // The checks run in a fixed order: key and secret, network, user number, then signing. The
	    // first failure posts its code and returns, so each run gives at most one callback.
	    if((consumerKey==null)||(consumerSecret==null)) {
	        RuntimeLog.v("submitScore not set key/secret");
	        resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
	        notifySubmitResult();
	        return;
	    }

	    // ネットワークが接続されていない場合：通信エラーを返す
	    if(!NetworkUtil.isConnected(connectivityManager)) {
	        RuntimeLog.v("submitScore network connect error");
	        resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
	        notifySubmitResult();
	        return;
	    }

	    String userNumber = PurchaseBridge.getInstance().getUserId();
	    // ユーザ番号が空の場合：不正エラーを返す
	    if(userNumber.equals("")) {
	        RuntimeLog.v("submitScore not user number");
	        resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
	        notifySubmitResult();
	        return;
	    }

	    OAuthRequest auth = new OAuthRequest();
	    // The header signs a POST to the bare URL with no extra parameters, using the user number
	    // with the consumer key and secret.
	    int ret = auth.buildAuthHeaderWithParams("POST", requestUrl, null,
	    		userNumber, consumerKey, consumerSecret);
	    String authorizationValue;
		if(ret == 0) {
			authorizationValue = auth.getAuthorization();
		}else{
			resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
	    	notifySubmitResult();
	    	return;
		}

	    //------------------------------
	    // 送信文字列作成
	    //------------------------------
	    String requestBody = "{\"score\":" + score + "}";

	    //------------------------------
	    // 送信
	    //------------------------------
	    int response = 0;
	    // The body is a one-field JSON object built by concatenation; for example, a score of 1200
	    // is sent as {"score":1200}.
	    try {
	        HttpRequest httpRequest = new HttpRequest(PurchaseBridge.getInstance().getContext(),
	        		requestUrl, authorizationValue, requestBody, "POST");
	        httpRequest.setContentType(1);
	        response = httpRequest.execute(null);
	        RuntimeLog.v("submitScore connection result:" + response);

	        // Submission accepts 0 or 201 as success; every other value is mapped by the tests
	        // below, in order.
	        if (response == 0 ||
	        		response == 201){	// Created.
	            resultCode = GgeeSdk.RESULT_SUCCESS;
	        } else {
	            if (response == 400){
	                resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
	            }else if (response == 490){
	                resultCode = -9;
	            }else if ( response/100 == 5){									// サーバーエラー(5XX系）
	                resultCode = GgeeSdk.RESULT_ERROR_SYSTEM;
	            }else if ( response == -1){										// 通信エラー
	                resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
	            }else{
	                resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;							// 不明エラー
	            }
	        }
	    } catch (Exception e) {
	        // Any exception, including one thrown while building the request, becomes an unknown
	        // error, and exactly one notification still follows.
	        resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;									// 不明エラー
	    }

	    notifySubmitResult();
	}

	/**
	 * リーダーボード/スコア送信結果通知
	 */
	private void notifySubmitResult() {
	    RuntimeLog.v("onResultForSubmitScore result:" + resultCode);

	    // With no listener the result is only logged; the submission itself has still been sent.
	    if (listener != null) {
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
	                // resultCode is read when the Runnable runs, not when it was posted.
	                listener.onSubmitScoreResult(resultCode);
				}
	        });
	    }
	}

	/**
	 * リーダーボード/スコア取得
	 */
	private void getScores(){

	    RuntimeLog.v("getScore start");

	    // Unlike submitScore, a missing listener stops the fetch before any request. This is what
	    // lets notifyScoresResult call the listener without a null check.
	    if (listener == null) {
	        RuntimeLog.v("getScore not set listener");
	        return; // コールバック未設定
	    }

	    String leaderboardId = (String) args[2];
	    Integer friendsType = (Integer) args[3];
	    Integer type = (Integer) args[4];
	    Integer startIndex = (Integer) args[5];
	    Integer count = (Integer) args[6];
	    List<Integer> fields = (List<Integer>) args[7];

	    //------------------------------
	    // 送信クエリ文字列
	    //------------------------------
	    String friendsTypeStr;
	    // Friends selector: self gives @self, friend gives @friends, and any other value falls
	    // back to @all.
	    if (friendsType == GgeeLeaderboard.SELECTER_TYPE_SELF) {
	        friendsTypeStr = "@self";
	    }
	    else if (friendsType == GgeeLeaderboard.SELECTER_TYPE_FRIEND) {
	        friendsTypeStr = "@friends";
	    }
	    else {
	        friendsTypeStr = "@all";
	    }

	    String typeStr;
	    // Period: daily, weekly, else all_time. For example, a weekly friends request for "lb1"
	    // ends in /leaderboards/lb1/scores/@me/@friends/weekly.
	    if (type == GgeeLeaderboard.PERIOD_TYPE_DAILY) {
	        typeStr = "daily";
	    }
	    else if (type == GgeeLeaderboard.PERIOD_TYPE_WEEKLY) {
	        typeStr = "weekly";
	    }
	    else {
	        typeStr = "all_time";
	    }

	    StringBuffer InterfaceUrl = new StringBuffer();
	    InterfaceUrl.append(ServiceEndpoints.getInstance().getSocialGameApi(1));
		InterfaceUrl.append("os/v1/rest");
		InterfaceUrl.append(String.format("/leaderboards/%s/scores/%s/%s/%s", leaderboardId, "@me", friendsTypeStr, typeStr));

	    //------------------------------
	    // 送信パラメータ作成
	    //------------------------------
	    List<String> paramList = buildScoreParams(startIndex, count, fields);
	    // buildScoreParams has already set resultCode to -5. scoreTable is still null, so the
	    // listener gets (-5, null).
	    if (paramList == null) {
	    	notifyScoresResult();
	        return;
	    }

	    //------------------------------
	    // OAuth認証
	    //------------------------------
	    String consumerKey = AppConfig.getConsumerKey(PurchaseBridge.getInstance().getContext(),
	    		PurchaseBridge.getInstance().getAppMode() );
	    String consumerSecret = AppConfig.getConsumerSecret(PurchaseBridge.getInstance().getContext(),
	    		PurchaseBridge.getInstance().getAppMode() );
	    // Because buildScoreParams ran first, argument errors are reported before key, network or
	    // user-number errors.
	    if((consumerKey==null)||(consumerSecret==null)) {
	        RuntimeLog.v("getScore not set key/secret");
	        resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
	        notifyScoresResult();
	        return;
	    }

	    // ネットワークが接続されていない場合：通信エラーを返す
	    if(!NetworkUtil.isConnected(connectivityManager)) {
	        RuntimeLog.v("getScore network connect error");
	        resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
	        notifyScoresResult();
	        return;
	    }

	    String userNumber = PurchaseBridge.getInstance().getUserId();
	    // ユーザ番号が空の場合：不正エラーを返す
	    if(userNumber.equals("")) {
	        RuntimeLog.v("getScore not user number");
	        resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
	        notifyScoresResult();
	        return;
	    }

	    OAuthRequest auth = new OAuthRequest();
	    // The header is built from the path without a query, with paramList passed separately; the
	    // query string is added to InterfaceUrl only after this.
	    int ret = auth.buildAuthHeaderWithParams("GET", InterfaceUrl.toString(), paramList,
	    		userNumber, consumerKey, consumerSecret);
	    String authorizationValue;
		if(ret == 0) {
			authorizationValue = auth.getAuthorization();
		}else{
			resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;
	    	notifyScoresResult();
	    	return;
		}

	    //------------------------------
	    // リクエストURL作成
	    //------------------------------
	    for (int i = 0; i < paramList.size(); i++) {
	        if (i == 0) {
	            InterfaceUrl.append("?");
	        }
	        else {
	            InterfaceUrl.append("&");
	        }
	        InterfaceUrl.append(paramList.get(i));
	    }

	    //------------------------------
	    // 送信
	    //------------------------------
	    int response = 0;
	    try {
	        HttpRequest httpRequest = new HttpRequest(PurchaseBridge.getInstance().getContext(),
	        		InterfaceUrl.toString(), authorizationValue, null, "GET");
	        httpRequest.setContentType(1);
	        response = httpRequest.execute(null);
	        RuntimeLog.v("getScore connection result:" + response);

	        // Fetching treats only 0 as success; 201 and 490 get no special case here and fall
	        // into the mapping below.
	        if (response == 0) {
	            resultCode = GgeeSdk.RESULT_SUCCESS;

	         String responseBody = httpRequest.getResponseBody();

	         // The table is built from the raw friendsType and type values, not from the path
	         // strings built above.
	         scoreTable = new GgeeLeaderboardScoreTable(responseBody, friendsType, type);

	            // 自分以外の取得で2件目以降を指定し、項目数が0ならエラーにする
	            if ((friendsType != GgeeLeaderboard.SELECTER_TYPE_SELF) && (startIndex > 1) && (scoreTable.getScoreListCnt() == 0)) {
	                // startIndex is the caller's original value, not the one clamped in
	                // buildScoreParams. A request with startIndex 0 is sent as startIndex=1 but
	                // never reaches this error. When the error is set, the parsed empty table is
	                // still passed on.
	                resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
				}
	        } else {
	            if (response == 400){
	                resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
	            }else if ( response/100 == 5){									// サーバーエラー(5XX系）
	                resultCode = GgeeSdk.RESULT_ERROR_SYSTEM;
	            }else if ( response == -1){										// 通信エラー
	                resultCode = GgeeSdk.RESULT_ERROR_NETWORK;
	            }else{
	                resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;							// 不明エラー
	            }
	        }
	    } catch (Exception e) {
	        // A failure while parsing the body also lands here, after resultCode was set to
	        // success, and replaces it.
	        resultCode = GgeeSdk.RESULT_ERROR_UNKNOWN;									// 不明エラー
	    }

	    notifyScoresResult();
	}

	/**
	 * スコア取得パラメータ部作成
	 */
	private List<String> buildScoreParams(int startIndex, int count, List<Integer> fields) {
	    // Returns null after setting resultCode to BAD_ARGUMENT when startIndex or count is out of
	    // range. Otherwise it returns three entries in this order: fields, startIndex, count.
	    List<String> paramList = new ArrayList<String>();

	    // fields
	    StringBuffer fieldsStr = new StringBuffer();
	    // This base field list is always requested, whatever the caller passes in fields.
	    fieldsStr.append("fields").append("=");
	    fieldsStr.append("resetTime");
	    fieldsStr.append(",").append("playerScore");
	    fieldsStr.append(",").append("items");
	    fieldsStr.append(",").append("id");
	    fieldsStr.append(",").append("nickname");
	    fieldsStr.append(",").append("thumbnailUrl");
	    fieldsStr.append(",").append("rank");
	    fieldsStr.append(",").append("score");
	    fieldsStr.append(",").append("formattedRank");
	    fieldsStr.append(",").append("formattedScore");
	    fieldsStr.append(",").append("noData");

	    // Each listed code appends its field name and unknown codes are ignored. A repeated code
	    // is appended again, so [UPDATE_TIME, UPDATE_TIME] adds ",updatedTime" twice.
	    if (fields != null) {
	        for (int i = 0; i < fields.size(); i++) {
	            int field = fields.get(i);
	            switch (field) {
	                case GgeeLeaderboard.GET_SCORE_FIELDS_THUMBNAIL_SMALL:
	                    fieldsStr.append(",").append("thumbnailUrlSmall");
	                    break;
	                case GgeeLeaderboard.GET_SCORE_FIELDS_THUMBNAIL_SMALL_LONG:
	                    fieldsStr.append(",").append("thumbnailUrlSmallLong");
	                    break;
	                case GgeeLeaderboard.GET_SCORE_FIELDS_THUMBNAIL_MEDIUM:
	                    fieldsStr.append(",").append("thumbnailUrlMedium");
	                    break;
	                case GgeeLeaderboard.GET_SCORE_FIELDS_THUMBNAIL_LARGE:
	                    fieldsStr.append(",").append("thumbnailUrlLarge");
	                    break;
	                case GgeeLeaderboard.GET_SCORE_FIELDS_UPDATE_TIME:
	                    fieldsStr.append(",").append("updatedTime");
	                    break;
	            }
	        }
	    }
	    paramList.add(fieldsStr.toString());

	    // startIndex
	    if (startIndex < 0) {
	        // The fields string is already built, but it is discarded when validation fails here
	        // or at count.
	        RuntimeLog.v("createGetScoreParams startIndex error:" + startIndex);
	        resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
	        return null;
	    }

	    // With the check above, startIndex -1 is rejected while 0 is sent as 1.
	    if (startIndex < 1) startIndex = 1;

	    StringBuffer startIndexStr = new StringBuffer();
	    startIndexStr.append("startIndex").append("=").append(startIndex);
	    paramList.add(startIndexStr.toString());

	    // count
	    if ((count <= 0) || (20 < count)) {
	        // count must be 1 through 20: 20 is sent, while 0 or 21 returns null.
	        RuntimeLog.v("createGetScoreParams count error:" + count);
	        resultCode = GgeeSdk.RESULT_ERROR_BAD_ARGUMENT;
	        return null;
	    }

	    StringBuffer countStr = new StringBuffer();
	    countStr.append("count").append("=").append(count);
	    paramList.add(countStr.toString());

	    RuntimeLog.v("createGetScoreParams:" + paramList.toString());

	    return paramList;
	}

	/**
	 * リーダーボード/スコア取得結果通知
	 */
	private void notifyScoresResult() {
	    RuntimeLog.v("onResultForGetScore result:" + resultCode);

	    // No null check is needed: getScores returns before any notify call when listener is null.
	    handler.post(new Runnable() {
	        @Override
	        public void run() {
	        	listener.onGetScoresResult(resultCode, scoreTable);
			}
	    });
	}

}
