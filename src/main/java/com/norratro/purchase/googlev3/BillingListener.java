package com.norratro.purchase.googlev3;

/**
 * Receives the progress of an InAppBillingV3 purchase. Calls may come from any thread.
 */
public interface BillingListener {

	/** Setup is over; RESULT_OK when billing can be used. */
	void onFinishCheckBillingSupport(InAppBillingV3ErrorCode errorCode);

	/** The user cancelled the purchase. */
	void onCancelPurchase();

	/**
	 * The coins are charged.
	 * 
	 * @param coinBalance the new balance (item purchases only, "" otherwise)
	 * @param itemInfo the item bought, as the server returned it ("" when none)
	 */
	void onFinishPurchase(String coinBalance, String itemInfo);

	/** An error ends the purchase; the dialog tells which. */
	void showDialogWithError(InAppBillingV3DialogCode dialogCode);

	/** Called before the Google Play purchase screen opens. */
	void onRecoveryDone();
}
