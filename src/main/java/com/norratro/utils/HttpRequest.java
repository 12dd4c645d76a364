/*
 * Sends one HTTP request built from the constructor's URL, method, Authorization header and
 * optional body, and keeps the response for later reading. execute() opens the connection, retries
 * up to five times while the response code is -1, and on 200 reads the body either as raw bytes
 * (mode "BUFFER") or as text without line breaks. getResponseBody and getResponseBytes then expose
 * the result, and parseToken pulls oauth_token out of an XML text response. setContentType must
 * run before execute() to switch from form encoding to JSON. Other status codes are returned as
 * is, 0 means success and -1 means no request or a swallowed exception.
 */
package com.norratro.utils;

import android.content.Context;
import android.os.Build;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.NetworkUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class HttpRequest {
    
    // ======================================================
    // MEMBER VARIABLES
    // ======================================================
    String       url             = null;
    String       httpMethod      = null;
    String       authorization   = null;
    String       body            = null;
    Context      context;
    HttpURLConnection connection    = null;
    /**
     * A successful execute() fills only one of these, depending on mode; the other keeps its
     * earlier value or null.
     */
    private String       responseBody;
    private byte[]       responseBytes;
    /**
     * Sent only when an Authorization header or a body is present.
     */
    String contentType = "application/x-www-form-urlencoded";
    
    // ======================================================
    // METHODS
    // ======================================================
    public String getResponseBody() {
        return responseBody;
    }
    
    public byte[] getResponseBytes() {
        return responseBytes;
    }

    /**
     * SWE OAuthレスポンスデータからoauth_tokenをパースする.
     * 
     * @return oauth_tokenの値。失敗時はnull。
     */
    public String parseToken() {
        // Expects responseBody to be XML with oauth_parameter elements. It returns the text child
        // of the first such element that has an attribute with the value oauth_token, e.g.
        // <oauth_parameter name="oauth_token">abc</oauth_parameter> gives abc. Call it only after
        // a successful text-mode execute(), since responseBody is otherwise null.
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            InputSource source = new InputSource(new StringReader(responseBody));
            Document document = builder.parse(source);
            Element root = document.getDocumentElement();
            NodeList nodes = root.getElementsByTagName("oauth_parameter");
            if (nodes == null) {
                return null;
            }
            for (int i = 0; i < nodes.getLength(); ++i) {
                Node node = nodes.item(i);
                NamedNodeMap attributes = node.getAttributes();
                for (int j = 0; j < attributes.getLength(); ++j) {
                    Node attribute = attributes.item(j);
                    String name = attribute.getNodeValue();
                    if (name.equals("oauth_token")) {
                        return node.getFirstChild().getNodeValue();
                    }
                }
            }
        } catch (SAXException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (IOException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        } catch (ParserConfigurationException e) {
            RuntimeLog.e("Exception :: " + e.toString());
        }
        return null;
    }
    
    /**
     * Only stores the arguments; nothing is opened until execute(). A null authorization or body
     * omits that header or the request body.
     */
    public HttpRequest(Context context, String url, String authorization, String body, String httpMethod) {
        super();
        this.context = context;
        this.url = url;
        this.authorization = authorization;
        this.body = body;
        this.httpMethod = httpMethod;
    }
   
    /**
     * Request Content-Typeの種類を設定する.
     * @param contentType Content-Typeの種類 (0:URLエンコード, 1:JSON)
     */
    public void setContentType(int contentType)
    {
        // Any value other than 0 or 1 leaves the current content type unchanged.
        switch(contentType) {
            case 0:
            {
                this.contentType = "application/x-www-form-urlencoded";
            }
            break;
            case 1:
            {
                this.contentType = "application/json; charset=UTF-8";
            }
            break;
        }
    }

    /**
     * mode "BUFFER" selects raw byte reading; any other value, null included, reads text. Returns
     * 0 on 200, the server's code for other statuses, and -1 for a non-http URL or a caught
     * failure. An exception whose text contains "authentication" is rethrown as
     * IllegalArgumentException.
     */
    public int execute(String mode) {
        // The prefix test also accepts https; any other URL skips the request and falls through to
        // return -1.
        boolean isHttpUrl = url.startsWith("http");
        
        try {
            if (isHttpUrl) {
                /* Setup URL Connection */
                URL url = new URL(this.url);
                int response = 0;
                /* 応答コードが-1の間は最大5回まで再試行する */
                for (int cnt = 5; cnt > 0; cnt--) {
                    // A new connection is opened on every attempt, so all headers and the body are
                    // set and sent again each time.
                    this.connection = (HttpURLConnection)url.openConnection();                  
                    if(connection == null) {
                        return -1;
                    }
                    
                    // Runs only when NetworkUtil.isCertificateCheckEnabled() is false; for HTTPS
                    // it sets the platform default socket factory and hostname verifier on this
                    // connection.
                    if(!NetworkUtil.isCertificateCheckEnabled())
                    {
                        usePlatformCertificateCheck();
                    }
                    connection.setRequestMethod(httpMethod);
                    connection.setUseCaches(false);
                    // Connect and read limits of 10 s apply per attempt; a timeout throws, which
                    // ends in the -1 return rather than another retry.
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    String strAgent = buildUserAgent();
                    /* user agent */
                    connection.setRequestProperty("USER-AGENT", strAgent);

                    // Content-Type is set here and again when a body exists; the second call
                    // overwrites it with the same value.
                    if (authorization != null) {
                        connection.setRequestProperty("Authorization", authorization);
                        connection.setRequestProperty("Content-Type", contentType);
                    }

                    if (body != null) {
                        connection.setDoOutput(true);
                        connection.setRequestProperty("Content-Type", contentType);
                        
                        DataOutputStream request = new DataOutputStream(connection.getOutputStream());
                        // getBytes() uses the platform default charset; the bytes are written one
                        // at a time, and the stream is closed before the response code is read.
                        byte[] bytes = body.getBytes();
                        
                        for (int i = 0; i < bytes.length; ++i) {
                            request.writeByte(bytes[i]);
                        }
                        request.flush();
                        request.close();
                    } else {
                        connection.setDoOutput(false);
                    }
                    
                    
                    // getResponseCode() gives -1 when no valid HTTP status can be read; only that
                    // case retries, after a 300 ms pause.
                    response = connection.getResponseCode();
                    if(connection.getResponseCode() != -1)
                    {
                        break;
                    }
                    connection.disconnect();
                    connection = null;
                    Thread.sleep(300);
                }
                
                if (response == 200) {
                    /* Receive Response Body */
                    InputStream is = connection.getInputStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is), 1024);
                    StringBuffer result = new StringBuffer();

                    // In BUFFER mode the raw InputStream is read directly and the BufferedReader
                    // goes unused; bytes are copied in 1024-byte chunks into a buffer that starts
                    // at 100 KB and grows as needed.
                    if ("BUFFER".equals(mode)) {
                        int len = 1024;
                        ByteArrayBuffer bytes = new ByteArrayBuffer(100 * len);
                        
                        while (true) {
                            byte[] tmp = new byte[len];
                            int n = is.read(tmp);
                            if (n == -1) {
                                break;
                            }
                            bytes.append(tmp, 0, n);
                        }
                        responseBytes = bytes.toByteArray();
                    } else {
                        // readLine() strips line terminators, so a multi-line body comes back
                        // joined without newlines; InputStreamReader decodes with the default
                        // charset.
                        while (true) {
                            String line = in.readLine();
                            if (line == null) {
                                break;
                            }
                            result.append(line);
                        }
                        responseBody = result.toString();
                    }
                    is.close();
                    return 0;
                } else {
                    // The status message is logged at debug level, and the code is passed back for
                    // the caller to act on.
                    RuntimeLog.D(connection.getResponseMessage());
                    return response;
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("Exception e:" + e.toString());
            // The match is on the exception's text, so any message that mentions "authentication"
            // escapes as an unchecked exception instead of returning -1.
            if (e.toString().indexOf("authentication") != -1) {
                throw new IllegalArgumentException();                
            } else {
                if (e instanceof InterruptedException) {
                    // Restores the interrupt flag cleared when Thread.sleep was interrupted, so
                    // callers can still see it.
                    Thread.currentThread().interrupt();
                }
                try {
                    throw new IOException();
                } catch (IOException e1) {
                }
            }
        }
        
        return -1;
    }
    
    /**
     * Has an effect only on HTTPS connections and must run before the connection is used;
     * exceptions from the setters are ignored.
     */
    private void usePlatformCertificateCheck() {
        if (this.connection instanceof HttpsURLConnection) {
            HttpsURLConnection httpsConn = (HttpsURLConnection) this.connection;
            
            try {
                httpsConn.setSSLSocketFactory(HttpsURLConnection.getDefaultSSLSocketFactory());

                /* set platform default hostname verifier */
                httpsConn.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
                
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds a browser-style User-Agent with the device model, Android release, brand, display id,
     * manufacturer and codename inside the parentheses.
     */
    private String buildUserAgent () {
            String model = Build.MODEL;
            String version = Build.VERSION.RELEASE;
            String brand = Build.BRAND;
            String display = Build.DISPLAY;
            String manufacturer = Build.MANUFACTURER;
            String codeName = Build.VERSION.CODENAME;
            String userAgent = "Mozilla/5.0 (" + model + "; Android " + version + "; " + brand + "; Build/" + display + "; " + manufacturer + "; " + codeName + ") AppleWebKit/533.1(KHTML, like Gecko) Version/4.0 Mobile Safari/533.1";
            return userAgent;
    }
}
