/*
 * Reads a URL's whole body into memory with a plain HttpURLConnection GET. It returns null instead
 * of throwing, so callers only need a null check.
 */
package com.norratro.utils.service;

import com.norratro.utils.android.RuntimeLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 画像データのダウンロード
 */
public final class ImageDownloader {
	/**
	 * In milliseconds, applied separately to connecting and to each blocking read.
	 */
	private static final int TIMEOUT = 10000;

	private ImageDownloader() {
	}

	/**
	 * The body of a GET on url, or null on any failure or a status other than 200.
	 */
	public static byte[] getImageData(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// getResponseCode is where the request is actually sent. A 404 or 500 returns null
			// before any body is read.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
			return out.toByteArray();
		} catch (Exception e) {
			RuntimeLog.e("getImageData error url:" + url + " " + e);
			return null;
		} finally {
			// Runs on every path, the early null return included, so an opened connection is
			// always released.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
