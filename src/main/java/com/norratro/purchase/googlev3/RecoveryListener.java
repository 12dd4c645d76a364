/*
 * The default onResult forwards to onRecovered, whose default is empty; overriding onResult
 * without calling super skips onRecovered.
 */
package com.norratro.purchase.googlev3;

/**
 * Receives the coin balance after a recovery charged coins. Override either method: onResult
 * passes the balance on to onRecovered.
 */
public abstract class RecoveryListener {

	public void onResult(String result) {
		onRecovered(result);
	}

	public void onRecovered(String result) {
	}
}
