/*
 * Builds OAuth 1.0 Authorization headers signed with HMAC-SHA1, and form bodies for the ranking
 * and score requests. The header builders add the oauth parameters to params and sign a base
 * string of method, URI and those parameters with the consumer secret. They then add
 * oauth_signature and join everything into the authorization string. postRanking and postScore
 * instead store a form body; postScore adds a timestamp ts and a ds field holding a hex HMAC-SHA1
 * over the token, score string, service id and ts. params has ten slots and is never cleared, so
 * each instance can build only one header.
 */
package com.norratro.utils;

import android.net.Uri;

import com.norratro.LeaderboardId;
import com.norratro.LeaderboardScore;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuthRequest {
    
    /// Request parameters.
    private String params[];
    
    /// パラメータの個数
    private int paramCount = 0;
    
    /// Authorization SWE OAuth Request Header.
    public String authorization = null;
    
    /**
     * Form body set by postRanking or postScore; null until one of them runs.
     */
    public String body = null;

    /**
     * Authorization SWE OAuth Request Headerを返す.
     * @return GGPOAuthRequestで生成されたSWE OAuth Request Headerを返す.
     */
    public String getAuthorization() {
        return authorization;
    }
    
    public String getBody() {
        return body;
    }
    
    public OAuthRequest() {
        // One header build uses seven slots, the six from addOAuthParams plus the signature;
        // addParam throws ArrayIndexOutOfBoundsException past the tenth.
        params = new String [10]; // 一応10つあれば出あることは無いでしょう
    }
    
    /**
     * ランキング取得用のリクエストボディを生成する.
     * @param uri 送信先URIを設定
     * @param realm realmを設定
     * @param leaderboardId ランキングIDを設定
     * @param consumerSecret consumerSecretを設定
     * @param accessToken アクセストークンを設定
     * @return 常に0
     */
    public int postRanking(String uri, String realm, LeaderboardId leaderboardId, String consumerSecret, String accessToken) {
        int result;
        
        // uri, realm and consumerSecret do not affect this body; only the token, the leaderboard
        // codes and the current region go into it.
        body = buildRankingParams("POST", uri, consumerSecret, leaderboardId, accessToken);
        result = 0;
        return result;
    }
    
    /**
     * ScoreRequest を生成する.
     * @param uri 送信先URIを設定
     * @param realm realmを設定
     * @param leaderboardId ランキングIDを設定
     * @param leaderboardScore スコア情報を設定
     * @param consumerSecret consumerSecretを設定
     * @param accessToken アクセストークンを設定
     * @return 常に0
     */
    public int postScore(String uri, String realm, LeaderboardId leaderboardId, LeaderboardScore leaderboardScore, String consumerSecret, String accessToken) {
        int result;
        
        // realm is not used; body becomes an empty string if the score signature cannot be
        // computed.
        body = buildScoreRequest("POST", uri, consumerSecret, leaderboardId, leaderboardScore, accessToken);
        result = 0;
        return result;
    }
    
    /**
     * OAuth Request を生成する.
     * @param uri 送信先uriを設定
     * @param realm realmを設定
     * @param requestorId リクエストIDを設定
     * @param consumerKey consumerKeyを設定
     * @param consumerSecret consumerSecretを設定
     * @return 常に0
     */
    public int buildAuthHeader(String uri, String realm, String requestorId, String consumerKey, String consumerSecret) {
        // The signature is computed over params in insertion order, which addOAuthParams already
        // makes alphabetical; sortParams runs afterwards only to place oauth_signature among them
        // for the header text.
        int result;
        
        /* Generate OAuth Params */
        addOAuthParams(requestorId, consumerKey);
        
        /* Sign with HMAC-SHA1 */
        signWithHmac("POST", uri, consumerSecret);
        
        /* sort */
        sortParams();
        
        discardParams(params);
        // joinParams gets 6, so every value is quoted, e.g. OAuth realm="r",
        // oauth_consumer_key="k", …; realm itself is inserted without encoding.
        authorization = "OAuth realm=\"" + realm + "\", " + joinParams(", ", 6);
        
        result = 0;
        return result;
    }
    /**
     * OAuth Request に GETパラメータを指定する.
     * @param method HTTPメソッド名を設定
     * @param uri 送信先uriを設定
     * @param paramList GETパラメータ("name=value"形式)のリストを設定、null可
     * @param requestorId リクエストIDを設定
     * @param consumerKey consumerKeyを設定
     * @param consumerSecret consumerSecretを設定
     * @return 常に0
     */
    public int buildAuthHeaderWithParams(String method, String uri, List<String> paramList, String requestorId, String consumerKey, String consumerSecret) {
        // For POST, paramList is ignored and the signature covers only the OAuth parameters; for
        // other methods the GET parameters are merged in, sorted and signed with them.
        int result;
        
        /* Generate OAuth Params */
        addOAuthParams(requestorId, consumerKey);
        
        /* Sign with HMAC-SHA1 */
        // POSTの場合はパラメータリストを署名に含めない
        if (method.equals("POST")) {
            signWithHmac("POST", uri, consumerSecret);
        } else {
            signWithHmacList(method, uri, consumerSecret, paramList);
        }
        
        discardParams(params);
        // There is no realm here and no sortParams call, so oauth_signature stays last in the
        // header.
        authorization = "OAuth " + joinParams(", ", 6);
        
        result = 0;
        return result;
    }

    /**
     * パラメータを連結する.
     * sep 連結に使用する区切り文字を指定
     * flags 値を二重引用符で囲むかの判定用フラグ(2は囲む、0は囲まない)
     * @return 連結した文字列
     */
    private String joinParams(String sep, int flags) {
        // Each entry is split at its first '=' into name and value, and null entries or entries
        // without '=' are skipped. The separator depends on the array index, not on whether an
        // earlier entry was written, so a skipped slot 0 would leave a leading separator.
        StringBuffer result;
        
        result = new StringBuffer(2048);
        for (int i = 0; i < this.params.length; i++) {
            String param;
            
            param = this.params[i];
            if (param != null) {
                int pos;
                
                pos = param.indexOf("=");
                if (pos == -1) {
                    continue;
                }
                
                StringBuffer sb = new StringBuffer(1024);
                String name = param.substring(0, pos);
                String value = param.substring(pos + 1);
                
                sb.append((i == 0) ? "" : sep);
                sb.append(name);
                sb.append("=");
                // Setting bit 2 or bit 4 makes values quoted; both callers pass 6.
                if ((flags & 6) != 0) {
                    sb.append("\"");
                }
                sb.append(value);
                if ((flags & 6) != 0) {
                    sb.append("\"");
                }
                result.append(sb.toString());
            }
        }
        return result.toString();
    }
    
    /**
     * OAuthパラメータ用メモリを解放する(実際は未実装).
     * @param params GC対象のパラメータ
     */
    private void discardParams(String params[]) {
        return;
    }
    
    /**
     * パラメータリスト内をソートを行う.
     * @see #compareParams
     */
    private void sortParams() {
        // For each i it scans every j and swaps when params[i] compares below params[j]. This
        // pattern leaves the non-null entries in ascending compareParams order. Null slots, which
        // are all at the end because addParam fills from index 0, stay where they are.
        for (int i = 0; i < this.params.length; i++) {
            for (int j = 0; j < this.params.length; j++) {
                if (this.params[i] == null || this.params[j] == null)
                    continue;
                if (compareParams(this.params[i], this.params[j]) >= 0) {
                    continue;
                }
                String tmp = this.params[i];
                this.params[i] = this.params[j];
                this.params[j] = tmp;
            }
        }
    }
    
    /**
     * 2つを文字列を比較する.
     * <pre>
     * 一方の名前がもう一方の名前を含む場合、長い名前の方を先とする。
     *   paramAの名前が長い場合 == -1
     *   paramBの名前が長い場合 == 1
     * それ以外は文字列全体で比較する。
     * " = " が無い場合は 0
     * </pre>
     * @param paramA 比較文字列A
     * @param paramB 比較文字列B
     * @return 文字列比較結果 (詳しくはメソッドコメントを参照のこと)
     */
    private int compareParams(String paramA, String paramB) {
        int ret;
        String nameA;
        String nameB;
       
        ret = 0;
        
        /* " = " が存在しない場合は何もせず戻る */
        int a = paramA.indexOf("=");
        int b = paramB.indexOf("=");
        // Example: oauth_token_secret=x against oauth_token=y returns -1 because the longer name
        // contains the shorter, so it sorts first. Otherwise the whole strings, values included,
        // are compared by char code; an entry without '=' compares as 0 against anything.
        if ((a != -1) && (b != -1)) {
            nameA = paramA.substring(0, a);
            nameB = paramB.substring(0, b);
            
            int a_len = nameA.length();
            int b_len = nameB.length();
            
            boolean tmpCheck;
            if (a_len > b_len) {
                tmpCheck = nameA.contains(nameB);
                if (tmpCheck) {
                    return -1;
                }
            } else if(a_len < b_len) {
                tmpCheck = nameB.contains(nameA);
                if (tmpCheck) {
                    return 1;
                }
            }
            
            ret = paramA.compareTo(paramB);
        }
        return ret;
    }
    
    /**
     * OAuthパラメータに追加.
     * @param param 追加するパラメータ
     */
    private void addParam(String param) {
        // Appends at paramCount, which is never reset, so entries from every call on this instance
        // accumulate.
        params[paramCount++] = param;
    }

    /**
     * リクエスター用のOAuthのパラメータ設定を行う.
     * @param requestorUserId リクエストID
     * @param consumerKey consumerKey
     * @return 処理結果(0:成功)
     */
    private int addOAuthParams(String requestorUserId, String consumerKey) {
        int result;
        
        // The parameters are added in alphabetical name order, which is the order signWithHmac
        // signs them in.
        addParam("oauth_consumer_key=" + consumerKey);
        String nonce = generateNonce();
        // generateNonce never returns null, so a nonce is always added.
        if (nonce != null) {
            addParam("oauth_nonce=" + nonce);
        }
        addParam("oauth_signature_method=HMAC-SHA1");
        
        // Whole seconds since the epoch.
        long timestamp = System.currentTimeMillis() / 1000L;
        addParam("oauth_timestamp=" + timestamp);
        
        addParam("oauth_version=1.0");
        addParam("xoauth_requestor_id=" + requestorUserId);
        result = 0;
        return result;
    }
    
    /**
     * ランダムな英数字の文字列を生成する。
     * @return ランダムな英数字の文字列
     */
    private String generateNonce() {
        String nonce;
        int n;
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        int alphaLen = alphabet.length();
        double r;
        
        double addRandom = 15.0;
        r = Math.random();
        
        // The length is 15 to 34: r*100000 % 32768 lies in [0, 32768), and scaling by 20/32768
        // gives [0, 20) before adding 15. E.g. r = 0.5 gives 50000 % 32768 = 17232, 17232*20/32768
        // ≈ 10.5, so n = 25.
        n = (int)(addRandom + r * 100000.0 % 32768.0 * 20.0 / 32768.0);
        StringBuffer sb = new StringBuffer(n);

        for (int i = 0; i < n; i++) {
            r = Math.random();
            // (int)(r*100) is 0 to 99, and % 62 wraps it, so the first 38 characters are picked
            // about twice as often as the rest.
            int idx = (int)(r * 100) % alphaLen;
            char ch = alphabet.charAt(idx);
            sb.append(ch);
        }
        nonce = sb.toString();
        return nonce;
    }
    
    /**
     * URLエンコードを行う.
     * @param value エンコードしたい文字列
     * @param formUrl URLエンコードを実行するかどうかのフラグ (true:する, false:エンコードしない)
     * @return エンコードした文字列
     */
    static String percentEncode(String value, boolean formUrl) {
        // Null passes through as null, which StringBuffer.append writes as the text "null". With
        // formUrl true, Uri.encode percent-encodes reserved characters, e.g. "&" becomes "%26" and
        // "=" becomes "%3D"; with false the value is returned unchanged.
        if (value == null) {
            return null;
        } else {
            String result;
            result = formUrl? Uri.encode(value): value;
            return result;
        }
    }
    
   /**
     * Signatureを設定する.
     */
    private boolean signWithHmac(String method, String uri, String consumerSecret) {
        Mac mac;
        SecretKeySpec keySpec;
        StringBuffer data;
        StringBuffer key;
        boolean result;

        result = false;
        data = new StringBuffer(1024);
        key = new StringBuffer(1024);
        data.append(percentEncode(method, true));
        data.append(percentEncode("&", false));
        data.append(percentEncode(uri, true));
        data.append(percentEncode("&", false));
        
        for (int i = 0; i < params.length; i++) {
            if (params[i] != null) {
                data.append(percentEncode(params[i], true));
                
                // The joiner is skipped when the next slot is null, so no %26 follows the last
                // filled parameter.
                if (((i + 1) < params.length) && (params[(i + 1)] == null)) {
                    break;
                }
                data.append(percentEncode("&", true));
            }
        }
        // The key is consumerSecret followed by & with an empty token secret, as in two-legged
        // OAuth 1.0.
        key.append(percentEncode(consumerSecret, false)).append(percentEncode("&", false));
        try {
            mac = Mac.getInstance("HmacSHA1");
            keySpec = new SecretKeySpec(key.toString().getBytes(), "HmacSHA1");
            mac.init(keySpec);
            // getBytes() uses the platform default charset for both the key and the data.
            byte[] signature = mac.doFinal(data.toString().getBytes());
            
            ClientParams clientParams = new ClientParams();
            String enc = clientParams.encode(signature);
            
            // The encoded signature is percent-encoded once here; joinParams adds quotes but does
            // not encode it again.
            addParam("oauth_signature=" + Uri.encode(enc));
            // On NoSuchAlgorithmException or InvalidKeyException no signature is added and false
            // is returned; both callers ignore the result.
            result = true;  
        } catch (NoSuchAlgorithmException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (InvalidKeyException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        return result;
    }
    
    /**
     * Signatureを設定する(GETパラメータを含めてソートして署名する).
     */
    private boolean signWithHmacList(String method, String uri, String consumerSecret, List<String> paramList) {
        int i;
        Mac mac;
        SecretKeySpec keySpec;
        StringBuffer data;
        StringBuffer key;
        boolean result;
        List<String> sortList;
        
        result = false;
        data = new StringBuffer(1024);
        key = new StringBuffer(1024);
        sortList = new ArrayList<String>();
        
        data.append(percentEncode(method, true));
        data.append(percentEncode("&", false));
        data.append(percentEncode(uri, true));
        data.append(percentEncode("&", false));
        
        if (paramList != null) {
            // The GET parameters are merged with the OAuth parameters and sorted by plain String
            // order, not by compareParams.
            sortList.addAll(paramList);
        }
        
        for (i = 0; i < params.length; i++) {
            if (params[i] != null) {   
                sortList.add(params[i]);
            }
        }
        // Whole-string char-code order, so e.g. a=2 sorts before a_b=1 because '=' (61) is below
        // '_' (95); a null entry would make this call throw.
        Collections.sort(sortList);
        
        for (i = 0; i < sortList.size(); i++) {
            // Empty strings sort to the front, so skipping them never leaves a dangling %26; every
            // other entry but the last is followed by %26.
            if ((sortList.get(i) != null) && (sortList.get(i).length() > 0)) {   
                data.append(percentEncode(sortList.get(i), true));
                if (i + 1 < sortList.size()) {
                    data.append(percentEncode("&", true));
                } else {
                    break;
                }
            }
        }
        
        key.append(percentEncode(consumerSecret, false)).append(percentEncode("&", false));
        try {
            mac = Mac.getInstance("HmacSHA1");
            keySpec = new SecretKeySpec(key.toString().getBytes(), "HmacSHA1");
            mac.init(keySpec);
            byte[] signature = mac.doFinal(data.toString().getBytes());
            
            ClientParams clientParams = new ClientParams();
            String enc = clientParams.encode(signature);
            
            addParam("oauth_signature=" + Uri.encode(enc));
            result = true;  
        } catch (NoSuchAlgorithmException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (InvalidKeyException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        return result;
    }

    /**
     * ランキングのパラメータを生成する.
     * @param method HTTPメソッド名
     * @param uri 送信先URI
     * @param consumerSecret consumerSecretを設定
     * @param leaderboardId スコア情報
     * @param accessToken アクセストークン
     * @return 
     * <pre>
     * accessToken=[accessToken]&
     * rankingCd=[rankingCd]&
     * gameModeCd=[gameModeCd]&
     * serviceId=[serviceId]
     * </pre>
     */
    private String buildRankingParams(String method, String uri, String consumerSecret, LeaderboardId leaderboardId, String accessToken) {
        String result;
        StringBuffer sb;
        
        sb = new StringBuffer(1024);
        
        // Nothing is URL-encoded here because formUrl is false, so the token and codes must
        // already be form-safe; e.g. accessToken=t&rankingCd=r&gameModeCd=g&serviceId=3.
        sb.append(percentEncode("accessToken", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(accessToken, false));
        sb.append(percentEncode("&", false));
        
        sb.append(percentEncode("rankingCd", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(leaderboardId.getRankingCode(), false));
        sb.append(percentEncode("&", false));
                
        sb.append(percentEncode("gameModeCd", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(leaderboardId.getGameModeCode(), false));
        sb.append(percentEncode("&", false));
        
        // serviceId is the numeric region from ServiceManager, as decimal text.
        String strregion = Integer.toString(ServiceManager.getInstance().getRegion());
        
        sb.append(percentEncode("serviceId", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(strregion, false));
        
        result = sb.toString();
        return result;
    }
    
    /**
     * スコア送信情報を構築する(プロトコルに従う).
     * @param method HTTPメソッド名
     * @param uri 送信先URI
     * @param consumerSecret consumerSecretを設定
     * @param leaderboardId スコア情報
     * @param leaderboardScore スコア情報
     * @param accessToken アクセストークン
     * @return 署名に失敗した場合は空文字列
     * <pre>
     * accessToken=[accessToken]&
     * score=[score]&
     * serviceId=[serviceId]&
     * ts=[ts]&
     * ds=[ds]
     * </pre>
     */
    private String buildScoreRequest(String method, String uri, String consumerSecret, LeaderboardId leaderboardId, LeaderboardScore leaderboardScore, String accessToken) {
        StringBuffer scoreSB;
        StringBuffer accTokenSB;
        StringBuffer keySB;
        
        scoreSB = new StringBuffer(1024);
        accTokenSB = new StringBuffer(1024);
        keySB = new StringBuffer(1024);
        
        /* 空でない値だけを連結する */
        for (int c = 0; c < 1; c++) {
            // The loop runs once and only groups the appends. Most pairs use %3D and all are
            // joined with %26, e.g. rankingCd%3Dr%26gameModeCd%3Dg, so the whole string nests as
            // one score field in the outer body; groupCd's '=' is appended as is.
            scoreSB.append(percentEncode("rankingCd", false));
            scoreSB.append(percentEncode("=", true));
            scoreSB.append(percentEncode(leaderboardId.getRankingCode(), false));
            scoreSB.append(percentEncode("&", true));
            
            scoreSB.append(percentEncode("gameModeCd", false));
            scoreSB.append(percentEncode("=", true));
            scoreSB.append(percentEncode(leaderboardId.getGameModeCode(), false));
            
            if ((leaderboardId.getGroupCode() != null)
                && (!leaderboardId.getGroupCode().equals(""))) {   
                scoreSB.append(percentEncode("&", true));
                scoreSB.append(percentEncode("groupCd", false));
                scoreSB.append(percentEncode("=", false));
                scoreSB.append(percentEncode(leaderboardId.getGroupCode(), false));
            }
                
            // sortScore is sent only for positive scores; zero or negative scores leave it out.
            if (leaderboardScore.getScore() > 0) {
                scoreSB.append(percentEncode("&", true));
                scoreSB.append(percentEncode("sortScore", false));
                scoreSB.append(percentEncode("=", true));
                
                String score = Long.toString(leaderboardScore.getScore());
                scoreSB.append(percentEncode(score, false));       
            }
            
            if ((leaderboardScore.getDisplayScore() != null)
                && (!leaderboardScore.getDisplayScore().equals(""))) {   
                scoreSB.append(percentEncode("&", true));
                scoreSB.append(percentEncode("displayScore", false));
                scoreSB.append(percentEncode("=", true));
                scoreSB.append(percentEncode(leaderboardScore.getDisplayScore(), false));
            }
                
            if ((leaderboardScore.getDisplayScoreSub1() != null)
                && (!leaderboardScore.getDisplayScoreSub1().equals(""))) {   
                scoreSB.append(percentEncode("&", true));
                scoreSB.append(percentEncode("displayScoreSub1", false));
                scoreSB.append(percentEncode("=", true));
                scoreSB.append(percentEncode(leaderboardScore.getDisplayScoreSub1(), false));
            }
                
            if ((leaderboardScore.getDisplayScoreSub2() != null)
                && (!leaderboardScore.getDisplayScoreSub2().equals(""))) {   
                scoreSB.append(percentEncode("&", true));
                scoreSB.append(percentEncode("displayScoreSub2", false));
                scoreSB.append(percentEncode("=", true));
                scoreSB.append(percentEncode(leaderboardScore.getDisplayScoreSub2(), false));
            }
        }
        
        Date date = new Date();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
        System.out.println(fmt.format(date));
        
        // ts is formatted again from the same Date as 14 digits, yyyyMMddHHmmss, in the device's
        // default time zone.
        String ts = fmt.format(date);
        
        String strregion = Integer.toString(ServiceManager.getInstance().getRegion());

        /* 署名対象データ */
        accTokenSB.append(percentEncode(accessToken,false));
        // The signed data is token, score string, service id and ts run together with no
        // separators, in this order.
        accTokenSB.append(percentEncode(scoreSB.toString(),false));
        accTokenSB.append(percentEncode(strregion,false));
        accTokenSB.append(percentEncode(ts,false));
        
        String scoreStr = "";
        
        // The key is the bare consumer secret, without the trailing & that the OAuth header
        // signatures use.
        keySB.append(percentEncode(consumerSecret, false));
        try {
            
            Mac mac;
            SecretKeySpec keySpec;
            
            mac = Mac.getInstance("HmacSHA1");
            keySpec = new SecretKeySpec(keySB.toString().getBytes(), "HmacSHA1");
            mac.init(keySpec);
            byte[] signature = mac.doFinal(accTokenSB.toString().getBytes());
            
            // Sent as lowercase hex, 40 characters for SHA-1, rather than the ClientParams
            // encoding the headers use; Uri.encode leaves hex text unchanged.
            String enc = toHex(signature);
            scoreStr = buildScoreBody(accessToken, scoreSB.toString(), strregion, ts, Uri.encode(enc));
        } catch (NoSuchAlgorithmException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (InvalidKeyException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        // Stays empty if the MAC cannot be created, and postScore then stores an empty body.
        return scoreStr;
    }
    
    private String toHex(byte[] digest) {
        String val = new String();
        for (int i = 0; i < digest.length; ++i) {
            // Prefixing 0 and keeping the last two characters pads each byte to two digits, e.g.
            // 0x0A gives "0a" and 0xFF gives "0ff", then "ff".
            String h = "0" + Integer.toHexString(0xFF & digest[i]);
            h = h.substring(h.length() - 2);
            val += h;
        }
        return val;
    }

    private String buildScoreBody(String accessToken, String score, String serviceId, String ts, String ds) {
        StringBuffer sb;
        String result;
        
        sb = new StringBuffer(4096);        
        // Joins the five fields as accessToken=…&score=…&serviceId=…&ts=…&ds=…; score is the inner
        // string built with %26 and %3D, so it does not split the outer form.
        sb.append(percentEncode("accessToken", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(accessToken, false));
        sb.append(percentEncode("&", false));
        
        sb.append(percentEncode("score", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(score, false));
        sb.append(percentEncode("&", false));
        
        sb.append(percentEncode("serviceId", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(serviceId, false));
        sb.append(percentEncode("&", false));
        
        sb.append(percentEncode("ts", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(ts, false));
        sb.append(percentEncode("&", false));

        sb.append(percentEncode("ds", false));
        sb.append(percentEncode("=", false));
        sb.append(percentEncode(ds, false));
        
        result = sb.toString();
        return result;
    }
}
