/*
 * Singleton BillingListener whose methods do nothing, for places that must pass a listener but
 * want no reaction; the private constructor makes all callers share the one instance.
 */
package com.norratro.purchase.googlev3;

/**
 * A BillingListener that ignores every call.
 */
public final class NullListeners implements BillingListener {

	private static final NullListeners instance = new NullListeners();

	private NullListeners() {
	}

	public static BillingListener getInstance() {
		return instance;
	}

	@Override
	public void onFinishCheckBillingSupport(InAppBillingV3ErrorCode errorCode) {
	}

	@Override
	public void onCancelPurchase() {
	}

	@Override
	public void onFinishPurchase(String coinBalance, String itemInfo) {
	}

	@Override
	public void showDialogWithError(InAppBillingV3DialogCode dialogCode) {
	}

	@Override
	public void onRecoveryDone() {
	}
}
