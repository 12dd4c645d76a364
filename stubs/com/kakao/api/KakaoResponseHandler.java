// Stand-in for the Kakao SDK v1 response callback (com.kakao.api.KakaoResponseHandler): the stand-in
// Kakao client calls one of the two methods on the main thread for each request.
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler {

	public KakaoResponseHandler(Context context) {
	}

	public abstract void onComplete(int affectedRequestId, int httpStatusCode, JSONObject resultObj);

	public abstract void onError(int affectedRequestId, int httpStatusCode, JSONObject resultObj);
}
