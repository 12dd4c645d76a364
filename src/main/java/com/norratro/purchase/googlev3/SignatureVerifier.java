/*
 * Checks SHA1withRSA signatures on purchase data against a Base64, X.509-encoded RSA public key
 * kept in one static field shared by all callers. setSignatureBase64 is meant to run first: it
 * builds the key once to prove it parses, and only then stores the string. verifyPurchase turns
 * the stored string into a PublicKey and hands it, with the data and the Base64 signature, to
 * verifySignature. generatePublicKey does the decoding on both paths.
 */
package com.norratro.purchase.googlev3;

import android.text.TextUtils;
import android.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

final class SignatureVerifier {
    /**
     * Null until setSignatureBase64 succeeds; while it is null, verifyPurchase decodes a fixed
     * literal instead.
     */
    private static String signature = null;

    static void setSignatureBase64 ( String signatureBase64 ) {
        BillingLog.params("SetSignatureBase64 start",signatureBase64);
        // 不正なキーならここで例外になる
        generatePublicKey(signatureBase64);
        // Assigned only after the key parsed, so an invalid key leaves the earlier value in place.
        signature = signatureBase64;
        BillingLog.end("SetSignatureBase64 end");
    }

    static boolean verifyPurchase( String key,String data, String originalSignature) {
        BillingLog.params("verifyPurchase start",key,data,originalSignature);
        if (data == null) {
            BillingLog.info("data is null");
            BillingLog.end("verifyPurchase end false");
            return false;
        }
        if (!TextUtils.isEmpty(originalSignature)) {
            PublicKey recievedKey = null;
            PublicKey myKey = null;
            try{
                // Any failure decoding the caller's key is swallowed and leaves recievedKey null,
                // which skips the comparison below.
                recievedKey = generatePublicKey(key);
            }catch (Exception e) {
            }
           if (signature == null) {
               // Unlike the call above, exceptions from these decodes are not caught, so they
               // leave verifyPurchase by throwing.
               myKey = generatePublicKey("YOUR_BASE64_ENCODED_PUBLIC_KEY");
           }else {
               myKey = generatePublicKey(signature);
           }
            if (recievedKey != null && recievedKey.equals(myKey)) {
                BillingLog.error("BASE64 PublicKey Error");
                BillingLog.end("verifyPurchase end false");
                return false;

            }

            // Verification always uses myKey; the key argument only feeds the comparison above.
            if (!verifySignature(myKey, data, originalSignature)) {
                BillingLog.warn("signature does not match data.");
                BillingLog.end("verifyPurchase end false");
                return false;
            }
        }
        BillingLog.end("verifyPurchase end true");
        return true;
    }


    private static boolean verifySignature(PublicKey decodedPublicKey,
            String signedData, String signature) {
        BillingLog.params("verify start ",decodedPublicKey,signedData,signature);
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(decodedPublicKey);
            // getBytes() uses the platform default charset, so for non-ASCII data the bytes
            // checked depend on it.
            sig.update(signedData.getBytes());
            // Base64.decode throws IllegalArgumentException for malformed input, and no catch here
            // handles it, so it reaches the caller.
            if (!sig.verify(Base64.decode(signature, Base64.NO_WRAP))) {
                BillingLog.info("Signature verification failed.");
                BillingLog.end("verify end false");
                return false;
            } else {
                BillingLog.end("verify end true");
                return true;
            }
        } catch (NoSuchAlgorithmException e) {
            BillingLog.error("NoSuchAlgorithmException.");
        } catch (InvalidKeyException e) {
            BillingLog.error("Invalid key specification.");
        } catch (SignatureException e) {
            BillingLog.error("Signature exception.");
        }
        // Each caught crypto exception is logged and reported as a failed match rather than
        // thrown.
        BillingLog.end("verify end false");
        return false;
    }

    private static PublicKey generatePublicKey (String base64) {
        BillingLog.params("generatePublicKey start ",base64);
        try {
            byte[] decoded = Base64.decode(base64, Base64.NO_WRAP);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            // The end log is written before generatePublic runs, so it appears even when that call
            // then throws.
            BillingLog.end("generatePublicKey end ");
            return keyFactory.generatePublic(new X509EncodedKeySpec(decoded));
        } catch (NoSuchAlgorithmException e) {
            // A missing RSA provider becomes an unchecked RuntimeException and a bad key becomes
            // IllegalArgumentException, so callers face no checked exceptions.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            BillingLog.error("Invalid key specification.");
            throw new IllegalArgumentException(e);
        }
    }

}
