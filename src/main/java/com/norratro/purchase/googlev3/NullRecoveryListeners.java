/*
 * Singleton RecoveryListener that keeps the base behavior, so onResult reaches the empty
 * onRecovered and the balance is dropped.
 */
package com.norratro.purchase.googlev3;

/**
 * A RecoveryListener that ignores the result.
 */
public final class NullRecoveryListeners extends RecoveryListener {

	private static final NullRecoveryListeners instance = new NullRecoveryListeners();

	private NullRecoveryListeners() {
	}

	public static RecoveryListener getInstance() {
		return instance;
	}
}
