package com.norratro.sns;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * フッタzipのキャッシュ属性(ETag, Expires)を保存・読込するクラス.
 */
public class FooterInfoStore {
	/** コンテキスト. */
	private Context context;
	/** ETag. */
	private String etag = "";
	/** 有効期間. */
	private String expires = "";

	/**
	 * コンストラクタ.
	 * @param _context コンテキスト
	 */
	public FooterInfoStore(Context _context) {
		context = _context;
	}

	/**
	 * @return etag
	 */
	public String getEtag() {
		return etag;
	}
	
	/**
	 * フッタ画像関連のキャッシュ属性をアプリ領域から読み込む.
	 * @return 取得に成功かチェックによる失敗時は false
	 */
	public boolean loadInfo() {
		String json = "";
		BufferedReader br = null;
		try {
			FileInputStream fis = context.openFileInput("footer_json_info.json");
			InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
			br = new BufferedReader(isr);
			String strLine;
			while ((strLine = br.readLine()) != null) {
				// Lines are joined without separators. The file written by saveInfo is a single
				// line.
				json += strLine;
			}
		} catch (FileNotFoundException e) {
			RuntimeLog.d("getInfo() FileNotFoundException");
			return false;
		} catch (UnsupportedEncodingException e) {
			RuntimeLog.d("getInfo() UnsupportedEncodingException");
			return false;
		} catch (IOException e) {
			RuntimeLog.d("getInfo() IOException");
			return false;
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					RuntimeLog.d("getInfo() IOException");
				}
			}
		}
		RuntimeLog.d("getInfo() json:" + json);
		try {
			JSONObject jsonObject = new JSONObject(json);
			// getString throws when a key is absent, so a file missing either key counts as no
			// cache.
			etag = jsonObject.getString("ETag");
			expires = jsonObject.getString("Expires");
			// JSONから値が取得できない場合
			if (etag == null || etag.length() == 0 || expires == null || expires.length() == 0) {
				return false;
			}
		} catch (JSONException e) {
			RuntimeLog.e("getInfo() JSONException");
			return false;
		}
		return true;
	}
	
	/**
	 * キャッシュ属性をアプリ領域に保存する.
	 * @param _etag    ETag
	 * @param _expires 有効期限
	 * @return 保存に成功かチェックによる失敗時は false
	 */
	public boolean saveInfo(String _etag, String _expires) {
		String quotedEtag;
		String quotedExpires;
		// ETagの""を付ける
		if (true == _etag.startsWith("\"") && true == _etag.endsWith("\"")) {
			// 先頭と末尾が"の場合はそのまま
			quotedEtag = _etag;
		} else {
			// それ以外の場合 (弱いETag W/"abc" など)
			// JSONの文字列として"で囲む
			quotedEtag = JSONObject.quote(_etag);
		}
		// Expiresの""を付ける
		if (true == _expires.startsWith("\"") || true == _expires.endsWith("\"")) {
			// 先頭か末尾が"の場合はそのまま
			quotedExpires = _expires;
		} else {
			// どちらも"でない場合
			// "で囲む
			quotedExpires = "\"" + _expires  + "\"";
		}
		// The quotes added above turn each value into a JSON string literal. For example, an ETag
		// of abc is stored as {"ETag":"abc",...}. An already quoted "abc" is stored as the same
		// literal, so loadInfo reads back abc, and the caller quotes it again for If-None-Match. A
		// weak W/"abc" is stored escaped, {"ETag":"W/\"abc\"",...}, and read back as W/"abc".
		String json = "{\"ETag\":" + quotedEtag + ",\"Expires\":" + quotedExpires + "}";
		RuntimeLog.d("saveInfo() json:" + json);
		OutputStreamWriter writer = null;
		try {
			FileOutputStream fos = context.openFileOutput("footer_json_info.json", Context.MODE_PRIVATE);
			writer = new OutputStreamWriter(fos, "UTF-8");
			writer.write(json);
		} catch (FileNotFoundException e) {
			RuntimeLog.d("saveInfo() FileNotFoundException");
			return false;
		} catch (IOException e) {
			RuntimeLog.d("saveInfo() IOException:");
			return false;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					RuntimeLog.d("saveInfo() IOException:");
					// A failed close also reports failure, because the data may not have reached
					// the file.
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * 有効期限を超えているかチェック.
	 * @return 有効期限を超えてたら true
	 */
	public boolean isExpired() {
		if (expires == null || expires.length() == 0) {
			// With no stored Expires, the cache counts as not expired.
			return false;
		}
		try {
			Date nowDate = new Date();
			// Date(String) parses HTTP-date text such as the Expires header. If parsing throws,
			// as for "0" or "-1", the exception is caught and the result is true, meaning expired.
			Date expireDate = new Date(expires);
			RuntimeLog.d("isExpired() now:" + nowDate + " expires:" + expireDate);
			if (nowDate.after(expireDate)) {
				RuntimeLog.d("isExpired() true");
				return true;
			}
		} catch (Exception e) {
			RuntimeLog.d("isExpired() Exception:");
			return true;
		}
		return false;
	}
}
