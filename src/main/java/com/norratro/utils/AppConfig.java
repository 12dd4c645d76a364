/*
 * Reads named text values from a compiled XML resource and, unless the resource has a non-empty
 * Development element, decrypts the key and secret values with a key derived from the app's
 * signing certificate. The public getters take a context and the XML resource id. readXmlValue
 * scans the document for the first start tag with a matching name and returns its text.
 * readEncryptedValue reads the same name prefixed with Encrypt, decodes it with Base64Decoder and
 * passes it, with the MD5 digest from getSignatureKey, to Crypto.decrypt. Failures end as an empty
 * string, or as null inside readXmlValue, rather than as an exception.
 */
package com.norratro.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;

import java.security.MessageDigest;

public class AppConfig {

    // ======================================================
    // CONSTANTS
    // ======================================================
    private static String applicationIdKey  = "ApplicationId";
    /**
     * The consumer key, consumer secret and application key are read as plain text only when
     * Development is non-empty; otherwise readEncryptedValue reads the element named Encrypt plus
     * this name, e.g. EncryptConsumerKey.
     */
    private static String applicationKeyKey = "ApplicationKey";
    private static String developmentKey    = "Development";
    private static String consumerKeyKey    = "ConsumerKey";
    private static String consumerSecretKey = "ConsumerSecret";
    
    // ======================================================
    // METHODS
    // ======================================================
    public static String getApplicationId(Context context, int resId) {
        // Always a plain-text read, whatever the Development flag says: empty if the resource
        // cannot be opened or the element is absent, null if parsing fails.
        return readXmlValue(context, resId, applicationIdKey);
    }
    
    /**
     * Any non-empty text switches the three secret getters to plain-text reads; an absent element
     * yields an empty string and so selects the encrypted path.
     */
    public static String getDevelopment(Context context, int resId) {
        return readXmlValue(context, resId, developmentKey);
    }
    
    /**
     * getConsumerSecret and getApplicationKey follow the same pattern: pick a plain or encrypted
     * read from the Development flag, and turn any exception into an empty string.
     */
    public static String getConsumerKey(Context context, int resId) {
        String consumerKey = "";
        
        try {
            // If readXmlValue returned null after a parse error, length() throws and the catch
            // below returns an empty key.
            if ( getDevelopment(context, resId).length() != 0 ) {
                consumerKey = readXmlValue(context, resId, consumerKeyKey);
            } else {
                consumerKey = readEncryptedValue(context, resId, consumerKeyKey);
            }
        } catch ( Exception exception ) {
            String msg = "error:" + exception.toString();
            RuntimeLog.e(msg);
            consumerKey = "";
        }
        
        return consumerKey;
    }
    
    public static String getConsumerSecret(Context context, int resId) {
        String consumerSecret = "";
        
        try {
            if ( getDevelopment(context, resId).length() != 0 ) {
                consumerSecret = readXmlValue(context, resId, consumerSecretKey);
            } else {
                consumerSecret = readEncryptedValue(context, resId, consumerSecretKey);
            }
        } catch ( Exception exception ) {
            String msg = "error:" + exception.toString();
            RuntimeLog.e(msg);
            consumerSecret = "";
        }
        
        return consumerSecret;
    }
    
    public static String getApplicationKey(Context context, int resId) {
        String applicationKey = "";
        
        try {
            if ( getDevelopment(context, resId).length() != 0 ) {
                applicationKey = readXmlValue(context, resId, applicationKeyKey);
            } else {
                applicationKey = readEncryptedValue(context, resId, applicationKeyKey);
            }
        } catch ( Exception exception ) {
            String msg = "error:" + exception.toString();
            RuntimeLog.e(msg);
            applicationKey = "";
        }
        
        return applicationKey;
    }
    
    /**
     * Walks the parser events from the start and returns the text of the first START_TAG whose
     * name equals find, at any nesting depth; with no match the result stays the empty string.
     */
    protected static String readXmlValue(Context context, int resId, String find) {
        String result = "";
        XmlResourceParser xmlResourceParser;
        
        try {
            Resources resources = context.getResources();
            xmlResourceParser = resources.getXml(resId);
        } catch ( Exception exception ) {
            String msg = "getData error:" + exception.toString();
            RuntimeLog.e(msg);
            result = "";
            
            // The early return is needed because xmlResourceParser is unassigned on this path, and
            // both the loop and the finally below use it.
            return result;
        }
        
        try {
            while (true) {
                // next() runs before the first event check, so the initial START_DOCUMENT event is
                // never examined.
                xmlResourceParser.next();
                
                if (xmlResourceParser.getEventType() == XmlResourceParser.END_DOCUMENT)
                    break;
                
                if (xmlResourceParser.getEventType() == XmlResourceParser.START_TAG) {
                    String name = xmlResourceParser.getName();
                    
                    if (find.equals(name)) {
                        // nextText() expects the element to hold only text; a child element makes
                        // it throw, and the result becomes null.
                        result = xmlResourceParser.nextText();
                        
                        break;
                    }
                }
            }
        } catch ( Exception exception ) {
            result = null;
        } finally {
            try {
                // Closed in finally, so the parser is released on a match, at end of document or
                // after an error.
                xmlResourceParser.close();
            } catch (Exception e) {
            }
        }
        
        return result;
    }
    
    /**
     * Any exception while decoding, deriving the key or decrypting returns an empty string, so
     * callers cannot tell a missing value from a failed one.
     */
    protected static String readEncryptedValue(Context context, int resId, String find) {
        String result = "";
        
        try {
            String encrypt  = readXmlValue(context, resId, "Encrypt" + find);
            // A new decoder is used for each call because Base64Decoder keeps partial groups
            // between write calls.
            Base64Decoder b = new Base64Decoder();
            
            // finish() feeds the whole string, returns every decoded byte and resets the decoder;
            // a null string gives an empty array.
            byte[] b64decoded    = b.finish(encrypt);
            byte[] signatureKey = getSignatureKey(context);
            byte[] b64decrypt = Crypto.decrypt(b64decoded, signatureKey);
            
            result = new String(b64decrypt, "UTF-8");
        } catch ( Exception exception ) {
            result = "";
        }
        
        return result;
    }
    
    /**
     * Produces a 16-byte key: a text form of the signature is built, turned into bytes and hashed
     * with MD5. Returns null when the package or SHA-1 lookup fails.
     */
    protected static byte[] getSignatureKey(Context context) {
        byte[] result = null;
        String signature = null;
        
        try {
            Signature[] signatures;
            PackageManager manager = context.getPackageManager();
            String packageName     = context.getPackageName();
            int flags              = PackageManager.GET_SIGNATURES;
            PackageInfo info       = manager.getPackageInfo(packageName, flags);
            
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            
            ServiceManager srvlgle = ServiceManager.getInstance();
            // For regions 3, 11 and 12 the certificate is not used, so the key does not depend on
            // how the app is signed.
            int nregion = srvlgle.getRegion();
            // 特定のサービスでは署名ではなく固定文字列からキーを生成する
            if(nregion != 3 &&
                nregion != 11 &&
                nregion != 12 )
            {
	            signatures = info.signatures;        
	            // Only the first signature in the array is hashed; ClientParams.encode then turns
	            // the 20-byte SHA-1 digest into text.
	            byte[] sigData = digest.digest(signatures[0].toByteArray());
	            ClientParams ocb = new ClientParams();
	            signature = ocb.encode(sigData);
            }
            else
            {
            	signature = "PLACEHOLDER_SIGNATURE_KEY";
            }
        } catch ( Exception exception ) {
            return result;
        }
        
        try {
            byte[] key = signature.getBytes();
            MessageDigest digest2 = MessageDigest.getInstance("MD5");
            // MD5 always yields 16 bytes, whatever the length of the signature string.
            result = digest2.digest(key);
        } catch ( Exception exception ) {
            RuntimeLog.e("Exception :: " + exception.toString());
            result = null;
        }
        return result;
    }
}
