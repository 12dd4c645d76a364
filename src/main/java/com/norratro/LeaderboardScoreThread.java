/*
 * Sends one signed request to a leaderboard service and reports the result to a listener. The
 * request either stores a score or reads a ranking. The constructor picks the mode and loads the
 * consumer secret. One of the setup methods then fixes baseUrl, requestUrl and the signed body
 * through buildRequestBody. run() POSTs that body on this thread and hands the response to
 * onStoreLoaded or onRankingLoaded; for rankings, onRankingLoaded reads tags with readXmlTag.
 * Results are kept in fields and delivered by a Runnable posted to handler, so the listener runs
 * on the constructing thread's Looper.
 */
package com.norratro;

import android.os.Handler;

import com.norratro.service.ServiceEndpoints;
import com.norratro.utils.AppConfig;
import com.norratro.utils.HttpRequest;
import com.norratro.utils.OAuthRequest;
import com.norratro.utils.android.RuntimeLog;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class LeaderboardScoreThread extends Thread {

    /**
     * Set by one of the setup methods before buildRequestBody runs, because both signing calls
     * there read it.
     */
    private String requestUrl;
    /**
     * Kept as Object and cast only in the posted callback: to LeaderboardOnStoreListener in mode 0
     * and to LeaderboardOnScoreListener in mode 1. A listener of the wrong type therefore fails
     * only when the result is delivered.
     */
    private Object listener;

    /** モード. */
    private int mode;

    /** リクエスト送信. */
    private HttpRequest connection;

    /** リクエスト返却. */
    private String resultBody;

    /** ハンドラ. */
    private Handler handler = new Handler();

    /** 基底URL. */
    private String baseUrl;

    /** コンシューマシークレット. */
    private String secret;
    
    /**
     * run() posts this field exactly as it stands when the thread starts.
     */
    private String requestBody;
    
    /** ランキング全体数. */
    private String allCount = null;
    
    /** ランキング順位. */
    private String rank = null;

    /** スコアクラス. */
    private LeaderboardScore[] scores = null;
    
    /** リザルトコード. */
    private int resultCode = 0;
    
    /** 表示用スコア. */
    private String displayScore;
    
    /** ユーザID. */
    private String userNo;

    /**
     * リーダーボードへのスコア送信、ランキングの取得.
     *
     * |モードタイプ|<br>
     * 0 : スコア送信<br>
     * 1 : ランキングの取得<br>
     *
     * @param args
     *            リクエストの引数.
     */
    public LeaderboardScoreThread(Object... args) {
        //-------------------------------------//
        // setup
        //-------------------------------------//
        mode = (Integer) args[0];
        // Read once on the constructing thread; buildRequestBody passes it to OAuthRequest for
        // signing in both modes.
        secret = AppConfig.getConsumerSecret(PurchaseBridge.getInstance().getContext(), 
        				PurchaseBridge.getInstance().getAppMode());

        //-------------------------------------//
        // setup
        //-------------------------------------//
        switch (mode) {
            case 0:  // スコア送信リクエストの準備.
                // args: [1] access token, [2] LeaderboardId; for mode 0, [3] LeaderboardScore and [4]
                // listener; for mode 1, [3] listener.
                setupStoreRequest((String) args[1], (LeaderboardId) args[2], (LeaderboardScore) args[3], args[4]);
                break;
            // A mode other than 0 or 1 matches neither case, so no URL, body or listener is set,
            // and run() then calls neither loaded method.
            case 1:  // ランキング取得リクエストの準備.
                setupRankingRequest((String) args[1], (LeaderboardId) args[2], args[3]);
                break;
        }
    }

    @Override
    public void run() {
        super.run();

        //-------------------------------------//
        // スレッド開始時にリクエストを送付.
        //-------------------------------------//
        try {
            // requestBody holds the body built by buildRequestBody. Both modes POST it without an
            // authorization header.
            connection = new HttpRequest(PurchaseBridge.getInstance().getContext(), requestUrl, null, requestBody, 
            		"POST");
            // execute's return value becomes resultCode, and any exception while building or
            // sending the request becomes -1. The loaded methods decide success by whether a
            // response body exists, not by this code.
            resultCode = connection.execute(null);
        } catch (Exception e) {
        	resultCode = -1;
        }

        // Dispatch happens on this worker thread, so all parsing runs here; only the listener call
        // is posted to handler.
        switch (mode) {
            case 0:  onStoreLoaded(connection.getResponseBody());   break;
            case 1:  onRankingLoaded(connection.getResponseBody()); break;
        }
    }

    /**
     * 自アプリの指定ランキングを取得.
     *
     * @param accessToken
     *            アクセストークン.
     * @param leaderboardId
     *            リーダーボードID.
     * @param listener
     *            コールバック
     */
    void setupRankingRequest(String accessToken, LeaderboardId leaderboardId, Object listener) {
        //-------------------------------------//
        // アクセスするURLのベースを生成
        //-------------------------------------//
        baseUrl = ServiceEndpoints.getInstance().getJacket(2);

        //-------------------------------------//
        // アクセスURLを生成
        //-------------------------------------//
        requestUrl = baseUrl + "jacket/1.0.0/api/me/score.getRanking";

        //-------------------------------------//
        // リクエストを作成
        //-------------------------------------//
        int ret = buildRequestBody(accessToken, leaderboardId, null);
        // Setup does not stop on a signing failure: the code is recorded and the listener is still
        // stored below.
        if (ret != 0) {
        	resultCode = -1;
        }

        //-------------------------------------//
        // コールバックをセット
        //-------------------------------------//
        this.listener = listener;
    }

    /**
     * ランキング取得リクエストに対するレスポンス.
     */
    void onRankingLoaded(String result) {
    	// The tag reads below parse the body again from connection rather than from this
    	// parameter, so this method relies on run() having sent the request first.
    	resultBody = result;
    	
    	if (resultBody != null) {
                
            // The array is created before parsing, but it reaches the listener only when every
            // number below parses.
            scores = new LeaderboardScore[1];

            // Each readXmlTag call parses the whole body again, and a tag that is absent, empty or
            // unparsable comes back null.
            allCount = readXmlTag("all");
            rank = readXmlTag("rank");        
            displayScore = readXmlTag("displayScore");
            userNo = readXmlTag("userNo");

            // displayScore serves as both the numeric score and its text. It must be a decimal
            // integer, e.g. "1200" gives 1200. The two sub-texts are left empty. A missing tag or
            // a value that is not a decimal number makes the result a failure with -1.
            try {
                LeaderboardScore score = new LeaderboardScore(Long.parseLong(displayScore),
                		displayScore, "", "",
    					Long.parseLong(rank), userNo);
                
                scores[0] = score;
                // all and rank are parsed again for the callback below.
                Long.parseLong(allCount);
                // rank must also fit an int. "3" passes, but "3000000000" parses as a long above
                // and fails here, turning the whole result into failure -1.
                Integer.parseInt(rank);
            } catch (NumberFormatException e) {
                // Clearing resultBody is what routes the posted Runnable to onFailure; setting
                // resultCode alone would not.
                resultBody = null;
                resultCode = -1;
            }
            
        }

        //-------------------------------------//
        // コールバック結果通知
        //-------------------------------------//
        handler.post(new Runnable() {
            @Override
            public void run() {
                LeaderboardOnScoreListener listener0 = (LeaderboardOnScoreListener) listener;
                if (resultBody != null) {
                	// allCount and rank were already proved parseable above, so these calls just
                	// repeat the parse. For example, all 150 and rank 3 give onSuccess(150, 3, 1,
                	// scores).
                	listener0.onSuccess(Long.parseLong(allCount), Integer.parseInt(rank), 1, scores);
                }
                else {
                	// Carries the execute result, -1 after an exception, or -1 set by a parse
                	// failure above.
                	listener0.onFailure(resultCode);
                }
            }
        });
    }

    /**
     * スコア送信リクエストに対するレスポンス.
     */
    void onStoreLoaded(String result) {
    	// Store success depends only on a non-null response body; the XML is not read here. A body
    	// that arrives with a non-zero resultCode therefore still reports onSuccess.
    	resultBody = result;

        //-------------------------------------//
        // コールバック結果通知
        //-------------------------------------//
        handler.post(new Runnable() {
            @Override
            public void run() {
                LeaderboardOnStoreListener listener0 = (LeaderboardOnStoreListener) listener;
                if (resultBody != null) {
                	listener0.onSuccess();
                }
                else {
                	listener0.onFailure(resultCode);
                }
            }
        });
    }

    /**
     * スコア送信リクエストの準備.
     *
     * @param accessToken
     *            アクセストークン.
     * @param leaderboardId
     *            リーダーボードID.
     * @param score
     *            ランキングスコア.
     * @param listener
     *            コールバック
     */
    void setupStoreRequest(String accessToken,
                           LeaderboardId leaderboardId,
                           LeaderboardScore score,
                           Object listener)
    {
        //-------------------------------------//
        // アクセスするURLのベースを生成
        //-------------------------------------//
        baseUrl = ServiceEndpoints.getInstance().getJacket(2);
        
        //-------------------------------------//
        // アクセスURL作成
        //-------------------------------------//
        requestUrl = baseUrl + "jacket/1.0.0/api/me/score.storeScore";

        //-------------------------------------//
        // リクエストを作成
        //-------------------------------------//
        int ret = buildRequestBody(accessToken, leaderboardId, score);
        // Handled as in setupRankingRequest: the failure is recorded and setup continues, storing
        // the listener.
        if (ret != 0) {
        	resultCode = -1;
        }

        //-------------------------------------//
        // コールバックをセット
        //-------------------------------------//
        this.listener = listener;
    }

    /**
     * リクエスト本文を作成.
     *
     * @param accessToken
     *            アクセストークン.
     * @param leaderboardId
     *            リーダーボードID.
     * @param score
     *            ランキングスコア. null の場合はランキング取得.
     * @return エラーコード.
     */
    private int buildRequestBody(String accessToken, LeaderboardId leaderboardId, LeaderboardScore score) {
        // A fresh OAuthRequest is made per call, and its body is read only after postScore or
        // postRanking returns 0.
        OAuthRequest request = new OAuthRequest();
        int ret;

        // score selects the request kind: setupRankingRequest passes null and setupStoreRequest
        // passes the caller's score.
        if (score != null) {
            //-------------------------------------//
            // スコアを送信
            //-------------------------------------//
            ret = request.postScore(requestUrl, baseUrl, leaderboardId, score, secret, accessToken);
        } else {
            //-------------------------------------//
            // ランキングを取得
            //-------------------------------------//
            ret = request.postRanking(requestUrl, baseUrl, leaderboardId, secret, accessToken);
        }

        // requestBody is set only when signing succeeds; otherwise it stays null.
        if (ret == 0) {
            requestBody = request.getBody();
        }
        // 0 means success; any other value comes straight from OAuthRequest, and both setup
        // methods treat it as failure.
        return ret;
    }

    /**
     * XMLのデータ読み込み.
     *
     * @param tagName
     *            タグ名.
     * @return データ、取得できない場合はnull.
     */
    public String readXmlTag(String tagName) {
        String value = null;
        // A new factory and parser are built on every call, so reading four tags parses the
        // response four times.
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setExpandEntityReferences(false);
        try {
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // The text comes from connection, not from an argument, so this method can only run
            // after run() has made its request.
            Document document = documentBuilder.parse(new InputSource(new StringReader(connection.getResponseBody())));
            Element element = document.getDocumentElement();
            // getElementsByTagName searches every descendant of the root in document order, so the
            // first matching tag anywhere wins. For example, <r><rank>3</rank></r> gives "3" for
            // "rank".
            NodeList nodelist = element.getElementsByTagName(tagName);
            if (nodelist == null || nodelist.getLength() == 0 || nodelist.item(0).getFirstChild() == null) {
                return null;
            }
            // Only the first child's value is returned. For plain text this is the whole text, but
            // an element child, as in <rank><b>3</b></rank>, has a null node value.
            Node node = nodelist.item(0).getFirstChild();
            return node.getNodeValue();

        } catch (SAXException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (IOException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (ParserConfigurationException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        // Reached only after a logged parse, read or configuration error, with value still null.
        return value;
    }

}
