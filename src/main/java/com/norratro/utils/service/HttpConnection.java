/*
 * Wraps one HttpURLConnection request from setup to body reading. open() builds the final URL from
 * the caller's URL plus common, client and request queries, creates the connection, and sets the
 * method, timeouts, user agent and cookies; addHeader, setPostKey and setPostValue then add
 * headers and form fields. connect() sends the request with up to five attempts, reads the headers
 * and reads the first body chunk. With a nonzero mode given to the constructor, each body chunk
 * and each failure goes to the listener as onResponse(code, size, retries, tag, mode); in mode 0
 * the caller pulls chunks with readNextBody, getBody and getReadSize. setContext and setTimeouts
 * must come before open, and the URL kept after the first open is reused by every later open,
 * including retries.
 */
package com.norratro.utils.service;

import android.app.ActivityManager;
import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.norratro.service.MyErrorCode;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP request，response処理を行うクラス
 */
public class HttpConnection {

    /**
     * Current connection; executeRequest replaces it with a new one on each retry.
     */
    private HttpURLConnection connection;
    private DataOutputStream postStream;
    private InputStream inputStream;
    private ResponseListener listener;
    private String url;
    /**
     * Receives body chunks; reset makes it 4096 bytes, so one readNextBody yields at most that
     * many bytes.
     */
    private byte[] buffer;
    /**
     * Response headers as "Key: value\r\n" lines, filled once by readHeaders; empty means they
     * have not been read yet.
     */
    private String headerData;
    /**
     * Headers added through addHeader, kept so that executeRequest can set them again on a rebuilt
     * connection.
     */
    private List<String[]> headers;
    private String postKey;
    /**
     * Form-encoded POST body; when it is nonempty, executeRequest writes it instead of calling
     * connect().
     */
    private String postRequest;
    private Context context;
    /**
     * 0 GET, 1 HEAD, 2 POST, as set by open; setPostKey and setPostValue accept data only for 2.
     */
    private int method;
    private int connectTimeout;
    private int readTimeout;
    /**
     * Nonzero means results go to the listener, which also receives this value back unchanged.
     */
    private int callbackMode;
    /**
     * Result of the last read: the chunk size; 0 at end in callback mode or after an error; -1 at
     * end of stream in mode 0.
     */
    private int bytesRead;
    private int responseCode;
    /**
     * Set by setRetries and reported to the listener; when it is 0 in mode 0, a failed attempt is
     * not retried.
     */
    private int retryCount;
    private int requestTag;
    private boolean debug;
    private boolean closed;
    private boolean connected;
    /**
     * True to use the WebView CookieManager, false to send a cookie kept in PrefStore;
     * isMainProcess decides it on the first open.
     */
    private boolean useCookies;

    /**
     * インスタンスを生成する
     * @param methodType コールバックモード（0以外でリスナーに通知する）
     */
    public HttpConnection(int methodType) {
        debug = false;
        // reset() clears callbackMode, so the mode has to be assigned after it.
        reset();
        callbackMode = methodType;
    }

    public void setDebug(boolean debug) {
    }

    /**
     * HTTPリクエストを初期化する
     *
     * @param mUrl
     *            接続用URL
     * @param mMode
     *            未使用
     * @param mMethod
     *            0:GET 1:HEAD 2:POST
     * @param mTag
     *            リクエストタグ
     * @return 接続結果
     */
    public int open(String mUrl, int mMode, int mMethod, int mTag) {
        // Returns 0 on success, E_INVAL when the URL does not start with "http" (a prefix https
        // also matches), E_NOMEM when no connection object is created, and E_HTTP_IO on any
        // exception.
        int res = 0;
        try {
            if (debug) {
                RuntimeLog.V("ConnectUrl:" + mUrl + " method:" + mMethod);
            }

            requestTag = mTag;

            if (mUrl.startsWith("http")) {
                // 共通パラメータ設定
                this.method = mMethod;

                // The query is built only while url is unset; later calls, including the retries
                // in executeRequest, skip this block and reuse the stored url, so mUrl is then
                // only checked for its prefix.
                if (url == null) {

                    useCookies = isMainProcess();

                    String[] params;
                    int i;
                    String tempUrl = mUrl;
                    // Adds '?' when the URL has no query yet and '&' otherwise, so the common and
                    // client queries extend any existing query.
                    tempUrl += tempUrl.lastIndexOf('?') == -1 ? "?" : "&";
                    tempUrl += RequestParams.getCommonQuery();
                    tempUrl += "&" + RequestParams.getClientQuery();

                    // リクエストの引数確認　/ urlとクエリの分離
                    if (debug) {
                        RuntimeLog.V("Added URL Query:" + tempUrl);
                    }

                    String argList = null;
                    // Splitting at the last '?' separates the address from the whole query,
                    // including the pieces just added.
                    int pos = tempUrl.lastIndexOf('?');

                    if (pos == -1) {
                        url = tempUrl;
                    }
                    else {
                        url = tempUrl.substring(0, pos + 1);
                        argList = tempUrl.substring(pos + 1);
                        // The url keeps the '?', and the '&' separators are rebuilt as the pieces
                        // are appended. Parameters without exactly one '=' are dropped, and only
                        // values are URL-encoded.
                        params = argList.split("&");

                        for (i = 0; i < params.length; i++) {
                            String[] newArgList = params[i].split("=");
                            if (newArgList.length == 2) {

                                // パラメータエンコード処理
                                url += newArgList[0];
                                url += "=";
                                // For example "q=a b" becomes "q=a+b", since URLEncoder encodes a
                                // space as '+'.
                                url += URLEncoder.encode(
                                        newArgList[1], "UTF-8");
                                if (i != params.length - 1) {
                                    url += "&";
                                }
                            }
                        }
                    }

                    // For POST the request query starts the form body, so fields added later by
                    // setPostValue are placed after it with '&' when it is nonempty; other methods
                    // append it to the URL.
                    if (mMethod == 2) {
                        postRequest += RequestParams.getRequestQuery();
                    }
                    else {
                        url += "&" + RequestParams.getRequestQuery();
                    }
                }

                if (debug) {
                    RuntimeLog.V("mUrl:" + url);
                }

                // リクエスト開始
                URL toURL = null;

                // コネクションの作成
                toURL = new URL(url);
                // openConnection does not send anything yet; executeRequest sends the request.
                connection = (HttpURLConnection) toURL.openConnection();

                if (connection == null) {
                    res = MyErrorCode.E_NOMEM;
                }
                else {
                    // When RequestParams turns the certificate check off, HTTPS connections get
                    // the platform default socket factory and hostname verifier.
                    if (!RequestParams.isCertificateCheckEnabled()) {
                        usePlatformCertificateCheck();
                    }

                    // リクエストメソッド設定
                    switch (mMethod) {
                        case 0:
                            connection.setRequestMethod("GET");
                            break;
                        case 1:
                            connection.setRequestMethod("HEAD");
                            break;
                        case 2:
                            connection.setRequestMethod("POST");
                            connection.setDoOutput(true);
                            break;
                    }

                    connection.setUseCaches(false);

                    // クライアント設定
                    String userAgent = RequestParams.getUserAgent();
                    connection.setRequestProperty("USER-AGENT", userAgent);
                    // The timeouts come from setTimeouts or from the reset defaults of 10000 ms
                    // for connect and 35000 ms for read.
                    connection.setConnectTimeout(this.connectTimeout);
                    connection.setReadTimeout(this.readTimeout);

                    // Outside the main process the WebView cookie store is not used; an HTTPS
                    // request instead carries the cookie saved in PrefStore, if one is stored.
                    if (!useCookies) {
                        // 保存済みのCookieを設定する
                        if (connection instanceof HttpsURLConnection) {
                            String savedCookie =
                                    PrefStore.getEncryptedString(getContext(),
                                            "local_lsik", "nvme0oda4tyu3gjs");

                            if (savedCookie.length() > 0) {
                                connection.setRequestProperty("Cookie", savedCookie);
                            }
                        }
                    }
                    // Cookie設定
                    else {
                        try {
                            CookieManager cManager = CookieManager.getInstance();
                            // The cookie for this exact URL is attached only if CookieManager
                            // holds one.
                            String cookie = cManager.getCookie(url);
                            if (cookie != null) {
                                cManager.setAcceptCookie(true);
                                // Cookie設定
                                connection.setRequestProperty("Cookie", cookie);
                            }
                        }
                        catch (IllegalStateException e) {
                            // A CookieManager failure is only logged, and the request goes on
                            // without a cookie.
                            RuntimeLog.E("********** init cookie sync error["
                                    + e.toString() + "]");
                        }
                    }
                }
            }
            else {
                res = MyErrorCode.E_INVAL;
            }
        }
        catch (IOException exp) {
            RuntimeLog.E("********** init error["
                    + exp.toString() + "]");
            if (connection != null) {
                RuntimeLog.E(
                        "********** mHttp:"
                        + connection.toString());
            }
            if (url != null) {
                RuntimeLog.E("********** mUrl:"
                        + url.toString());

            }

            res = MyErrorCode.E_HTTP_IO;
        }
        catch (Exception exp) {
            RuntimeLog.E("********** init error["
                    + exp.toString() + "]");
            if (connection != null) {
                RuntimeLog.E(
                        "********** mHttp:"
                        + connection.toString());
            }
            if (url != null) {
                RuntimeLog.E("********** mUrl:"
                        + url.toString());
            }

            res = MyErrorCode.E_HTTP_IO;
        }

        return res;

    }

    /**
     * A zero argument keeps the current value; open applies the values, so this call must come
     * before it.
     */
    public void setTimeouts(int connectTimeout, int readTimeout) {
        if (connectTimeout != 0) {
            this.connectTimeout = connectTimeout;
        }
        if (readTimeout != 0) {
            this.readTimeout = readTimeout;
        }
    }

    /**
     * ヘッダデータをセットする
     *
     * @param data
     *            ヘッダデータ
     * @return 処理結果
     */
    public int addHeader(String data) {
        // Needs the connection from open. The line must split into exactly two pieces at ':':
        // "Accept: text/html" gives key "Accept" and value " text/html" with its leading space,
        // while "Host: a:80" gives three pieces and E_INVAL.
        int ret = 0;
        String[] dataList = null;
        try {
            if (debug) {
                RuntimeLog.V("addHeader header:" + data);
            }

            if (connection == null) {
                ret = MyErrorCode.E_INVAL;
            }
            else {
                dataList = data.split(":");
                if (dataList.length == 2) {
                    connection.setRequestProperty(dataList[0], dataList[1]);
                    // Kept so that retries can set the header again.
                    headers.add(dataList);
                }
                else {
                    ret = MyErrorCode.E_INVAL;
                }
            }
        }
        catch (Exception e) {
            RuntimeLog.E("********** addHeader error["
                    + e.toString() + "]");
            ret = MyErrorCode.E_HTTP_IO;
        }
        return ret;
    }

    public int setRetries(int retries) {
        int res = 0;
        // Only stores the count; the number of attempts is fixed at five by connect.
        retryCount = retries;
        return res;
    }

    // リクエスト送信呼び出し
    public void connect() {
        // Sends the request, reads the headers, then reads the first body chunk. The result of
        // executeRequest is not checked: if no input stream was obtained, readNextBody fails on it
        // and returns -1, and in callback mode the listener then receives E_HTTP_IO.
        try {
            responseCode = 0;

            // クライアントからサーバへの接続
            executeRequest(5);

            // Set even when executeRequest failed, so getResponseCode and getHeader query the
            // connection afterwards.
            connected = true;

            // サーバからのヘッダ取得
            readHeaders();

            // レスポンスコード取得
            responseCode = 0;
            // getResponseCode gives -1 when the connection is missing or the lookup fails.
            responseCode = getResponseCode();

            // bodyの読み出し
            int res = readNextBody();
            if (res == -1) {
                // ボディ読み出しが失敗（通信エラー時）
                if (callbackMode != 0 && listener != null) {
                    listener.onResponse(
                            MyErrorCode.E_HTTP_IO, 0, retryCount, requestTag, callbackMode);
                }
            }
        }
        catch (Exception e) {
            // A NullPointerException is not logged here. The listener gets the response code if
            // one was read, else E_HTTP_IO, whenever a listener is set, even in mode 0.
            if (!(e instanceof NullPointerException)) {
                RuntimeLog.E("********** connect Exception error["
                        + e.toString() + "]");
            }
            if (listener != null) {
                listener.onResponse(
                        responseCode > 0 ? responseCode : MyErrorCode.E_HTTP_IO,
                        0, retryCount, requestTag, callbackMode);
            }
        }

    }

    // 通信送信本体
    private boolean executeRequest(int retryCount) {
        // The parameter counts the attempts left and shadows the field retryCount, which is read
        // below as this.retryCount. Returns true once the response code and input stream are read,
        // and false if either throws.
        try {
            if (debug) {
                RuntimeLog.V("HTTP Request");
            }
            while (retryCount > 0) {
                try {
                    // A nonempty body is written through getOutputStream, which sends the request;
                    // otherwise connect() sends it.
                    if (postRequest.length() != 0) {
                        if (debug) {
                            RuntimeLog.V("POST mPostRequest:" + postRequest);
                        }
                        postStream = new DataOutputStream(connection.getOutputStream());
                        postStream.writeBytes(postRequest);
                        postStream.flush();
                        postStream.close();
                    }
                    else {
                        if (debug) {
                            RuntimeLog.D("GET");
                        }
                        connection.connect();
                    }
                    // 成功した場合ループを抜ける。
                    if (connection.getResponseCode() != -1) {
                        RuntimeLog.D("url:" + url
                                + " query:" + postRequest
                                + " response:" + connection.getResponseCode());
                        break;
                    }

                }
                catch (Exception e) {
                    RuntimeLog.D("***************** Connect exception**************** "
                            + "e:" + e);
                }
                // リトライしないfailの場合、ループを抜ける
                if (callbackMode == 0 && this.retryCount == 0) {
                    break;
                }

                if (debug) {
                    RuntimeLog.V("***************** Connect error**************** "
                            + "cntRetry:" + retryCount);
                }
                // Starting from connect's value of 5, the loop makes at most five attempts; after
                // the last failure a new connection is still opened before the loop ends.
                retryCount -= 1;

                // The old connection is dropped and rebuilt through open(), waiting 300 ms between
                // attempts; the headers added with addHeader are set on it again.
                connection.disconnect();
                connection = null;

                // リトライ時間をsleep
                Thread.sleep(300);
                // url is already set, so open skips the query building and reuses the final URL;
                // the POST body is not extended again and is written as it is on the next attempt.
                open(url, 0, method, requestTag);
                for (String[] header : headers) {
                    connection.setRequestProperty(header[0], header[1]);
                }

            }
            // The code and the body stream are read from the last connection; getInputStream
            // throws for error statuses, and this method then returns false.
            responseCode = connection.getResponseCode();
            inputStream = connection.getInputStream();
            if (debug) {
                RuntimeLog.V("connect end");
            }
            return true;
        }
        catch (IOException e) {
            RuntimeLog.E("********** connect IOException error["
                    + e.toString() + "]");
        }
        catch (Exception e) {
            RuntimeLog.E("********** connect Exception error["
                    + e.toString() + "]");
        }
        return false;
    }

    /**
     * Accepted only after open has set method 2; the key is used by the setPostValue calls that
     * follow.
     */
    public int setPostKey(String data) {
        int ret = 0;
        if (debug) {
            RuntimeLog.V("SetPostKey data:" + data);
        }
        if (method != 2) {
            ret = MyErrorCode.E_INVAL;
        }
        else {
            postKey = data;
            ret = 0;
        }
        return ret;
    }

    /**
     * An empty value is skipped and returns 0, so no "key=" pair is added.
     */
    public int setPostValue(String data) {
        int ret = 0;
        if (debug) {
            RuntimeLog.V("SetPostValue data:" + data);
        }
        if (method != 2) {
            ret = MyErrorCode.E_INVAL;
        }
        else if (data.length() == 0) {
            RuntimeLog.V("********** SetPostValue data 0 return");
            ret = 0;
        }
        else {
            appendPostData(postKey, data);
            ret = 0;
        }
        return ret;
    }

    /**
     * Appends key=value, with a leading '&' when the body already has content; only the value is
     * encoded, so key "name" and value "a&b" add "name=a%26b". If encoding throws, it returns
     * E_HTTP_IO and "key=" stays at the end of the body.
     */
    private int appendPostData(String key, String value) {
        if (debug) {
            RuntimeLog.V("SetPostData");
        }

        String encodedParam = null;
        if (postRequest.length() != 0) {
            encodedParam = "&" + key;
        }
        else {
            encodedParam = key;
        }

        encodedParam += "=";
        postRequest += encodedParam;

        // パラメータエンコード処理
        String postString;
        try {
            // UTF-8でエンコード
            postString = URLEncoder.encode(value, "UTF-8");
            postRequest += postString;
            return 0;
        }
        catch (Exception e) {
            RuntimeLog.E("********** SetPostData" + "[" + e.toString() + "]");
        }
        return MyErrorCode.E_HTTP_IO;
    }

    // ボディ読み出し
    public int readNextBody() {
        // Reads one chunk into buffer. In callback mode every call notifies the listener, with the
        // chunk size or with 0 once the stream ends. Returns -1 only when the read throws, as it
        // does when there is no stream, and bytesRead is then 0.
        int ret = 0;
        try {
            bytesRead = inputStream.read(buffer);
            if (callbackMode != 0) {
                // read returns -1 at end of stream, which is reported as size 0.
                if (bytesRead <= 0) {
                    bytesRead = 0;
                    if (debug) {
                        RuntimeLog.V("getNextBody read size:" + bytesRead + " read end");
                    }
                    if (listener != null) {
                        listener.onResponse(responseCode, 0, retryCount, requestTag, callbackMode);
                    }
                }
                else {
                    if (listener != null) {
                        listener.onResponse(responseCode, bytesRead, retryCount, requestTag, callbackMode);
                    }
                }
            }
            ret = 0;
        }
        catch (Exception e) {
            if (!(e instanceof NullPointerException)) {
                RuntimeLog.E("********** getNextBody Exception error["
                        + e.toString() + "]");
            }
            bytesRead = 0;
            ret = -1;
        }
        return ret;
    }

    // ヘッダ読み出し
    private int readHeaders() {
        // Copies all response headers into headerData once; while headerData is nonempty, later
        // calls return 0 at once. Returns -1 when there is no connection or on an error other than
        // IllegalStateException.
        int headerIndex;
        String hdrKey;
        String hdrVal;
        try {
            if (debug) {
                RuntimeLog.V("makeHeader start");
            }
            if (connection == null) {
                RuntimeLog.V("********** makeHeader error mHttp = null");
                return -1;
            }
            if (!headerData.equals("")) {
                RuntimeLog.V("********** makeHeader not equals");
                return 0;
            }

            headerIndex = 0;
            while (true) {
                hdrKey = connection.getHeaderFieldKey(headerIndex);
                hdrVal = connection.getHeaderField(headerIndex);
                headerIndex++;
                // Index 0 is usually the status line, which has a value but no key; such entries
                // are skipped, and the loop ends at the first index where both key and value are
                // null.
                if (hdrKey == null) {
                    // キーのないヘッダは保存しない
                    if (hdrVal == null) {
                        break;
                    }
                }
                else {
                    headerData += hdrKey;
                    headerData += ": ";
                    headerData += hdrVal;
                    headerData += "\r\n";
                    if (debug) {
                        RuntimeLog.V("hdrKey:" + hdrKey + " hdrVal:" + hdrVal);
                    }

                    // Cookie設定
                    if (useCookies) {
                        // In the main process each Set-Cookie value is stored for this URL in
                        // CookieManager and handed to SessionCookieUtil; the sync runs after every
                        // header, not only after cookie headers.
                        if (hdrKey.equalsIgnoreCase("set-cookie")) {
                            CookieManager cManager = CookieManager.getInstance();
                            cManager.setCookie(url, hdrVal);
                            SessionCookieUtil.setSharedKey(getContext(), hdrVal);
                        }
                        CookieSyncManager.getInstance().sync();
                    }
                }
            }
        }
        catch (IllegalStateException e) {
            // An IllegalStateException, as CookieSyncManager.getInstance throws before
            // createInstance, is logged but still returns 0.
            RuntimeLog.E("********** makeHeader IllegalStateException error["
                    + e.toString() + "]");
            return 0;
        }
        catch (Exception e) {
            RuntimeLog.E("********** makeHeader IOException error["
                    + e.toString() + "]");
            return -1;
        }
        if (debug) {
            RuntimeLog.V("mHeaderData:" + headerData);
        }
        return 0;
    }

    public int getResponseCode() {
        // Returns -1 before connect, or when the connection is missing or the lookup fails;
        // otherwise returns the HTTP status.
        int res = 0;
        if (debug) {
            RuntimeLog.V("getResponseCode start");
        }
        if (connected == false) {
            res = -1;
        }
        else {
            try {
                if (connection != null) {
                    if (debug) {
                        RuntimeLog.D("mHttp.getResponseCode:"
                                + connection.getResponseCode());
                    }
                    res = connection.getResponseCode();
                }
                else {
                    res = -1;
                }
            }
            catch (Exception e) {
                RuntimeLog
                        .E("********** getResponseCode Exception error[" + e.toString() + "]");
                res = -1;
            }
        }
        return res;
    }

    // ヘッダ情報を取得する
    public String getHeader(String name) {
        // When not connected, returns the string "KD_ENOTCONN"; an empty name returns all headers
        // as stored by readHeaders. Matching ignores case, and values of repeated headers are
        // joined with nothing between them: Set-Cookie values "a=1" and "b=2" give "a=1b=2".
        String ret = "";
        // ヘッダ解析処理
        int index;
        String hdrKey;
        String hdrVal;
        if (connected == false) {
            ret = "KD_ENOTCONN";
        }
        else {
            if (!name.equals("")) {
                index = 0;

                while (true) {
                    hdrKey = connection.getHeaderFieldKey(index);
                    hdrVal = connection.getHeaderField(index);
                    index++;
                    if (hdrKey == null) {
                        // キーのないヘッダは無視する
                        if (hdrVal == null) {
                            break;
                        }
                    }
                    else if (hdrKey.equalsIgnoreCase(name)) {
                        ret += hdrVal;
                    }
                }
            }
            else {
                ret = headerData;
            }
        }
        return ret;
    }

    public byte[] getBody() {
        // Copies the first bytesRead bytes of buffer; at end of stream in mode 0 bytesRead is -1,
        // and Math.max then gives an empty array.
        byte[] b = new byte[Math.max(bytesRead, 0)];
        for (int i = 0; i < bytesRead; i++) {
            b[i] = buffer[i];
        }
        return b;
    }

    public int getReadSize() {
        return bytesRead;
    }

    // 内部関数　処理系
    private boolean isMainProcess()
    {
        // Callback mode always counts as the main process. Otherwise the running process with this
        // pid is looked up, and a name without ':' marks the main one, since Android names extra
        // processes "package:name". Any failure, including a missing context, gives false.
        boolean ret = false;

        try {
            Context contexts = getContext();
            if (callbackMode != 0) {
                return true;
            }

            int nowpid = android.os.Process.myPid();

            ActivityManager am =
                    (ActivityManager) contexts.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();

            for (int i = 0; i < list.size(); i++)
            {
                if (list.get(i).pid == nowpid)
                {
                    if (list.get(i).processName.indexOf(':') == -1)
                    {
                        ret = true;
                    }
                    break;
                }
            }
        }
        catch (Exception e)
        {
            RuntimeLog.E("checkMainProcess error:"
                            + e.toString());
        }

        RuntimeLog.D("checkMainProcess ret:" + ret);

        return ret;
    }

    private void reset() {
        // Called only by the constructor, so these defaults apply once per instance; the header
        // list and the POST body start empty.
        callbackMode = 0;
        retryCount = 0;
        closed = false;
        connected = false;
        connection = null;
        postStream = null;
        headerData = "";
        headers = new ArrayList<String[]>();
        postRequest = "";
        buffer = new byte[4096];
        context = null;
        connectTimeout = 10000;
        readTimeout = 35000;
        useCookies = true;
        listener = null;
    }

    // サーバ証明書の検証はプラットフォーム標準の設定を使用する
    private void usePlatformCertificateCheck() {
        // Has no effect on plain HTTP connections; exceptions from setting the factory or the
        // verifier are ignored.
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection conn = (HttpsURLConnection) connection;

            try {
                conn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());
                conn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            }
            catch (Exception e) {

            }
        }
    }

    public void setContext(Context context) {
        // Must be set before open, because isMainProcess and the PrefStore cookie lookup read it.
        this.context = context;
    }

    private Context getContext() {
        return this.context;
    }
}
