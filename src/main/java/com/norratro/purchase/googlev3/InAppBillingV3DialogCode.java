package com.norratro.purchase.googlev3;

/**
 * The error dialogs that InAppBillingV3 asks its BillingListener to show.
 */
public enum InAppBillingV3DialogCode {
	/** Communication with the store or the billing service failed. */
	DIALOG_ID_COMMNICATION_ERROR,
	/** The coins could not be charged after the purchase. */
	DIALOG_ID_CONNECTION_ERROR,
	/** Any other error. */
	DIALOG_ID_OTHER_ERROR,
	/** Any other error; the purchase flow is over. */
	DIALOG_ID_OTHER_ERROR_ALL_FINISH,
}
