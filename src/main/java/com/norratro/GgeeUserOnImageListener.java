package com.norratro;

import android.graphics.Bitmap;

/**
 * ユーザー画像取得の結果を受け取るリスナー.
 * <p>
 * Called on the thread that started the request.
 */
public interface GgeeUserOnImageListener {

	/**
	 * 取得成功.
	 *
	 * @param bitmap 画像
	 */
	public void onSuccess(Bitmap bitmap);

	/**
	 * 取得失敗.
	 *
	 * @param result HTTP status code, or -1 on a failed request
	 */
	public void onFailure(int result);
}
