/*
 * Downloads one file. The constructor records the target, prepare opens an HttpConnection,
 * addHeader adds request headers, and execute sends the request. execute writes a 200 body chunk
 * by chunk to a private app file and maps other status codes to WebApiResultCode values. The ETag
 * and Expires headers of a 200 or 304 answer are kept for the caller.
 */
package com.norratro.sns;

import android.content.Context;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;
import com.norratro.webapi.WebApiRequestBase.WebApiResultCode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * フッタzipのダウンロード. GETs the URL and writes a 200 body to the app's files directory under
 * the given name; keeps the ETag and Expires headers of the answer.
 */
public class FooterDownloader {

	/** コンテキスト. */
	private Context context;

	/** URL. */
	private String url;

	/** 保存先ファイル名. */
	private String fileName;

	/** 接続. */
	private HttpConnection connection = null;

	/** ETag ("" when the answer has none). */
	private String eTag = "";

	/** Expires ("" when the answer has none). */
	private String expires = "";

	/**
	 * constructor
	 * @param context コンテキスト
	 * @param url ダウンロードするURL
	 * @param fileName 保存先ファイル名
	 */
	public FooterDownloader(Context context, String url, String fileName) {
		this.context = context;
		this.url = url;
		this.fileName = fileName;
	}

	/**
	 * 接続の準備. Must run before addHeader.
	 */
	public void prepare() {
		connection = new HttpConnection(0);
		connection.setRetries(-1);
		connection.setContext(context);
		connection.setTimeouts(5000, 10000);
		// A failed open leaves connection null, which makes addHeader do nothing and execute
		// return PARAMETER_ERROR.
		if (connection.open(url, 0, 0, 0) != 0) {
			RuntimeLog.d("FooterDownloader open error url:" + url);
			connection = null;
		}
	}

	/**
	 * ヘッダの追加.
	 * @param header "Name:value"
	 */
	public void addHeader(String header) {
		if (connection != null) {
			connection.addHeader(header);
		}
	}

	/**
	 * ダウンロードの実行.
	 * @return RESULT_OK when the file was written, HTTP_304_NOT_MODIFIED, FILE_IO_ERROR when it
	 *         could not be written, or an HTTP or other error
	 */
	public WebApiResultCode execute() {
		if (connection == null) {
			return WebApiResultCode.PARAMETER_ERROR;
		}
		connection.connect();
		int responseCode = connection.getResponseCode();
		RuntimeLog.d("FooterDownloader responseCode:" + responseCode);
		// Headers are read only for 200 and 304, so an error answer keeps the values from the
		// previous execute.
		if (responseCode == 200 || responseCode == 304) {
			eTag = connection.getHeader("ETag");
			expires = connection.getHeader("Expires");
		}
		if (responseCode == 304) {
			return WebApiResultCode.HTTP_304_NOT_MODIFIED;
		} else if (responseCode != 200) {
			// For example, 404 gives HTTP_CLIENT_ERROR, 503 gives HTTP_SERVER_ERROR, -1 gives
			// OTHER_ERROR and 302 gives HTTP_OTHER_RESPONSE_CODE.
			if (400 <= responseCode && responseCode <= 499) {
				return WebApiResultCode.HTTP_CLIENT_ERROR;
			} else if (500 <= responseCode && responseCode <= 599) {
				return WebApiResultCode.HTTP_SERVER_ERROR;
			} else if (responseCode == -1) {
				return WebApiResultCode.OTHER_ERROR;
			}
			return WebApiResultCode.HTTP_OTHER_RESPONSE_CODE;
		}

		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE truncates any earlier file of that name before the body is written.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			// Writes the current chunk, then reads the next one. A read size of 0 ends the loop; a
			// failed read returns OTHER_ERROR after the finally block closes the file.
			while (connection.getReadSize() > 0) {
				fos.write(connection.getBody());
				if (connection.readNextBody() != 0) {
					return WebApiResultCode.OTHER_ERROR;
				}
			}
		} catch (IOException e) {
			RuntimeLog.e("FooterDownloader write error", e);
			return WebApiResultCode.FILE_IO_ERROR;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					// A failed close replaces the result with FILE_IO_ERROR, even after every
					// chunk was written.
					return WebApiResultCode.FILE_IO_ERROR;
				}
			}
		}
		return WebApiResultCode.RESULT_OK;
	}

	/**
	 * @return ETag of the last answer, or ""
	 */
	public String getETag() {
		return eTag;
	}

	/**
	 * @return Expires of the last answer, or ""
	 */
	public String getExpires() {
		return expires;
	}
}
