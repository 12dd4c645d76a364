/*
 * Sets the contract for a pluggable Twitter implementation. Every method may throw, which leaves
 * error handling to the caller, and the token pair from onVerifier is the pair the other calls
 * take.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;

/**
 * Twitter連携の実装を差し込むインターフェース（TwitterUtil.setInterface）
 */
public interface TwitterInterface {
	/**
	 * @return true when the stored token pair is still accepted; a throw makes TwitterUtil clear it
	 */
	boolean checkAcessToken(Context context, String token, String tokenSecret) throws Exception;

	boolean tweet(Context context, String token, String tokenSecret, String post, String url) throws Exception;

	/**
	 * @return 0 when the authorization was started, a negative value on error
	 */
	int requestOAuthToken(Context context, String callback) throws Exception;

	/**
	 * @return the token and token secret from the callback intent, or null
	 */
	String[] onVerifier(Context context, Intent intent) throws Exception;
}
