package com.norratro.utils.service;

/**
 * HttpConnectionの応答通知
 */
public interface ResponseListener {
	/**
	 * @param status HTTP status, or -18 on a failed connection
	 * @param size bytes read in this chunk (0 at the end)
	 * @param retryCount retries used
	 * @param tag the request tag given to open
	 * @param mode the connection's callback mode
	 */
	void onResponse(int status, int size, int retryCount, int tag, int mode);
}
