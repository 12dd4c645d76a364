/*
 * Forwards each call to NetworkUtil unchanged. It keeps no state of its own, so it gives the same
 * results, including the empty values before init.
 */
package com.norratro.utils.service;

/**
 * HttpConnectionが付加するリクエストパラメータ
 * The values are those of NetworkUtil, so the connection and the web views send the same ones.
 */
public final class RequestParams {

	private RequestParams() {
	}

	public static String getCommonQuery() {
		return NetworkUtil.getCommonQuery();
	}

	public static String getClientQuery() {
		return NetworkUtil.getClientQuery();
	}

	public static String getRequestQuery() {
		return NetworkUtil.getRequestQuery();
	}

	public static String getUserAgent() {
		return NetworkUtil.getUserAgent();
	}

	public static boolean isCertificateCheckEnabled() {
		return NetworkUtil.isCertificateCheckEnabled();
	}
}
