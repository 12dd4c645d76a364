/*
 * Turns bytes into a single-line Base64 string for request parameters.
 */
package com.norratro.utils;

import android.util.Base64;

/**
 * バイト列をパラメータ用文字列（標準Base64、改行なし）に変換する
 */
public class ClientParams {

	public String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
