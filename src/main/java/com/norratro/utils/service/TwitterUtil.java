/*
 * Keeps the Twitter access token pair in PrefStore and hands the network work to a
 * TwitterInterface registered on the one shared instance. onVerifier stores the pair returned
 * after OAuth, isAccessToken and tweet read it back, and checkAccessToken asks the interface to
 * validate it, erasing the stored pair when that check throws. Failures in these calls are logged,
 * not thrown; the boolean and int methods then return false or -2.
 */
package com.norratro.utils.service;

import android.content.Context;
import android.content.Intent;

import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

final public class TwitterUtil implements noSdkProguardInterface{
	/**
	 * Created at class load, so getInstance never returns null.
	 */
	private static TwitterUtil instance = new TwitterUtil();

	/**
	 * Preference keys for the token and its secret; every read and write passes the same last
	 * PrefStore argument.
	 */
	private static final String GGEE_TOKEN_KEY = "ggee_tw_token_key";
	private static final String GGEE_TOKENS_KEY = "ggee_tw_tokens_key";

	/**
	 * Null until setInterface. While null, checkAccessToken and requestOAuthToken return false or
	 * -2, onVerifier does nothing, and tweet's resulting exception is caught, giving false.
	 */
	private TwitterInterface mTwitterInterface = null;

	private TwitterUtil() {
	}

/**
 * @return instance
 */
	public static TwitterUtil getInstance() {
		return instance;
	}

/**
 * @param listener
 */
	public void setInterface(TwitterInterface listener) {
		mTwitterInterface = listener;
	}

/**
 * @param context
 * @return true:　OK   false:NG
 */
	public boolean isAccessToken(Context context){
		// Only checks that both stored strings are non-empty, without contacting Twitter; a null
		// value would throw here and end as false.
		try {
			RuntimeLog.d("isAccessToken");
			String token = PrefStore.getValue(context,GGEE_TOKEN_KEY,"uobw7ckmnopb02pc");
			String tokenSecret = PrefStore.getValue(context,GGEE_TOKENS_KEY,"uobw7ckmnopb02pc");
			if(token.length() != 0 && tokenSecret.length() != 0){
				return true;
			}
		} catch (Exception e) {
			RuntimeLog.e("isAccessToken error" , e);
		}
		return false;
	}

/**
 * @param context
 * @return true:　OK   false:NG
 */
	public boolean checkAccessToken(Context context){
		// Returns the interface's verdict, or false when no pair is stored or no interface is set.
		// Only an exception from the interface check clears the pair by storing empty strings,
		// after which isAccessToken also returns false.
		try {
			String token = PrefStore.getValue(context,GGEE_TOKEN_KEY,"uobw7ckmnopb02pc");
			String tokenSecret = PrefStore.getValue(context,GGEE_TOKENS_KEY,"uobw7ckmnopb02pc");
			RuntimeLog.d("checkAccessToken");
			if(token.length() != 0 && tokenSecret.length() != 0){
				try {
					if(mTwitterInterface != null){
						return mTwitterInterface.checkAcessToken(context, token, tokenSecret);
					}
				} catch (Exception e) {
					RuntimeLog.d("clear acesstoken");
					PrefStore.setValue(context,GGEE_TOKEN_KEY,"","uobw7ckmnopb02pc");
					PrefStore.setValue(context,GGEE_TOKENS_KEY,"","uobw7ckmnopb02pc");
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("isAccessToken error" , e);
		}
		return false;
	}

/**
 * @param post
 * @param url
 * @return
 */
	public boolean tweet(Context context,final String post,final String url){
		// Posts only when a pair is stored and returns the interface's result, otherwise false.
		boolean result = false;
		try {
			RuntimeLog.d("tweet:"+post+" url:"+url);
			String token = PrefStore.getValue(context,GGEE_TOKEN_KEY,"uobw7ckmnopb02pc");
			String tokenSecret = PrefStore.getValue(context,GGEE_TOKENS_KEY,"uobw7ckmnopb02pc");

			if(token.length() != 0 && tokenSecret.length() != 0){
				result = mTwitterInterface.tweet(context,token,tokenSecret,post,url);

			}
		} catch (Exception e) {
			RuntimeLog.e(e.toString() ,e);
		}
		return result;
	}

/***
 * Twitter OAuthを読み出す
 * @param context
 * @param callback
 * @return　−２：エラー
 */
	public int requestOAuthToken(Context context,final String callback) {
		// Besides errors, -2 also covers having no interface set; any other value comes from the
		// interface.
		try {
			RuntimeLog.d("requestOAuthToken:"+callback);
			if(mTwitterInterface != null){
				return mTwitterInterface.requestOAuthToken(context,callback);
			}
		} catch (Exception e) {
			RuntimeLog.e("requestOAuthToken error",e);
		}
		return -2;
	}

/**
 * @param context
 * @param intent
 */
	public void onVerifier(final Context context,final Intent intent){
		// tokens[0] is stored as the token and tokens[1] as the secret. A null array leaves the
		// stored pair as it was, and an array shorter than two throws and is logged.
		try {
			RuntimeLog.d("onVerifier:"+intent);
			if(mTwitterInterface != null){
				String tokens[] = mTwitterInterface.onVerifier(context,intent);
				if (tokens != null) {
					PrefStore.setValue(context,GGEE_TOKEN_KEY,tokens[0],"uobw7ckmnopb02pc");
					PrefStore.setValue(context,GGEE_TOKENS_KEY,tokens[1],"uobw7ckmnopb02pc");
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("onNewIntent error",e);
		}
	}

}
