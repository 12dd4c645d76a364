package com.norratro;

import android.graphics.Bitmap;

/**
 * サムネイル画像取得の結果を受け取るリスナーです。
 */
public interface GgeeGetThumbnailImageListener {

	/**
	 * サムネイル画像の取得結果.
	 *
	 * @param result 0 success, -5 no URL, -6 network error, other negative codes for other errors
	 * @param image 画像 (null on failure)
	 * @param url 取得したURL
	 */
	public void onResult(int result, Bitmap image, String url);
}
