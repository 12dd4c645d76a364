/*
 * Wraps the Google Play billing AIDL service. startSetup must succeed before the other calls,
 * which all use the bound service field. launchPurchaseFlow remembers its request code and
 * listener, and handleActivityResult uses them exactly once. Every purchase, from the purchase
 * screen or from getPurchases, goes through toPurchase, which checks the signature with the key
 * before parsing. Failures become BillingResult values, sent through listeners for the
 * asynchronous flows and thrown as BillingException by consume and queryInventory.
 */
package com.norratro.purchase.googlev3;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.app.PendingIntent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Client of the Google Play in-app billing v3 service: binds it, launches the purchase screen,
 * checks the signature of each purchase it returns (SignatureVerifier), consumes purchases and
 * lists the owned ones.
 */
final class BillingHelper {

	/** Receives the result of startSetup. */
	interface SetupFinishedListener {
		void onSetupFinished(BillingResult result);
	}

	/** Receives the result of launchPurchaseFlow. */
	interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, PurchaseInfo purchase);
	}

	/**
	 * The billing API level passed on every service call.
	 */
	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";

	private final Context context;
	private final String key;
	private IInAppBillingService service;
	private ServiceConnection connection;
	/**
	 * The request code of the single purchase screen in flight, paired with purchaseListener; a
	 * second launch replaces both.
	 */
	private int requestCode;
	private PurchaseFinishedListener purchaseListener;

	BillingHelper(Context context, String key) {
		this.context = context.getApplicationContext();
		this.key = key;
	}

	/**
	 * Binds the billing service and checks that it supports in-app items. The listener is called
	 * once the service answers, or at once when it cannot be bound.
	 */
	void startSetup(final SetupFinishedListener listener) {
		BillingLog.call("startSetup", listener);
		// When binding works, the listener is called later from this callback rather than from
		// startSetup itself.
		connection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				service = IInAppBillingService.Stub.asInterface(binder);
				if (service == null) {
					listener.onSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
							InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE, "no billing service"));
					return;
				}
				try {
					// fromCode maps the isBillingSupported answer, so a nonzero reply reaches the
					// same listener as a failure result.
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					listener.onSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
							InAppBillingV3ErrorCode.fromCode(response), "isBillingSupported"));
				} catch (RemoteException e) {
					listener.onSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
							InAppBillingV3ErrorCode.REMOTE_EXCEPTION, e.toString()));
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				BillingLog.warn("billing service disconnected");
				// The field is cleared, so setup has to run again before further calls.
				service = null;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package binds only its billing service.
		intent.setPackage("com.android.vending");
		// When bindService returns false, connection is cleared so that dispose will not try to
		// unbind it.
		if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			connection = null;
			listener.onSetupFinished(new BillingResult(InAppBillingV3Request.SETUP,
					InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE, "billing service not found"));
		}
	}

	/**
	 * Opens the Google Play purchase screen for sku. Its result arrives in the activity's
	 * onActivityResult, which must pass it to handleActivityResult.
	 */
	void launchPurchaseFlow(Activity activity, String sku, String type, int requestCode,
			PurchaseFinishedListener listener, String developerPayload) {
		BillingLog.call("launchPurchaseFlow", sku, type, requestCode);
		try {
			Bundle buyIntent = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, type, developerPayload);
			// The response code is checked before the buy intent is read, so on failure no request
			// code or listener is kept.
			InAppBillingV3ErrorCode response = InAppBillingV3ErrorCode.fromCode(buyIntent.getInt("RESPONSE_CODE"));
			if (!response.isSuccess()) {
				listener.onPurchaseFinished(new BillingResult(InAppBillingV3Request.PURCHASE, response,
						"getBuyIntent"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
			// Stored just before launching, so handleActivityResult can match the result when it
			// comes back.
			this.requestCode = requestCode;
			this.purchaseListener = listener;
			activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			listener.onPurchaseFinished(new BillingResult(InAppBillingV3Request.PURCHASE,
					InAppBillingV3ErrorCode.RESULT_ERROR, e.toString()), null);
		} catch (RemoteException e) {
			listener.onPurchaseFinished(new BillingResult(InAppBillingV3Request.PURCHASE,
					InAppBillingV3ErrorCode.REMOTE_EXCEPTION, e.toString()), null);
		}
	}

	/**
	 * Takes the result of the purchase screen.
	 * 
	 * @return false when requestCode is not the one of the purchase screen
	 */
	boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other request code, or a call with no pending purchase, is left to the caller's own
		// handling.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		PurchaseFinishedListener listener = purchaseListener;
		// Cleared before any callback so that a repeated result is not delivered twice.
		purchaseListener = null;

		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onPurchaseFinished(new BillingResult(InAppBillingV3Request.PURCHASE,
					InAppBillingV3ErrorCode.RESULT_USER_CANCELED, "cancelled"), null);
			return true;
		}
		// Cancellation is checked first; any other non-OK result, or missing data, is reported as
		// a general error.
		if (resultCode != Activity.RESULT_OK || data == null) {
			listener.onPurchaseFinished(new BillingResult(InAppBillingV3Request.PURCHASE,
					InAppBillingV3ErrorCode.RESULT_ERROR, "unknown result " + resultCode), null);
			return true;
		}
		// A missing RESPONSE_CODE extra defaults to 0, the same value that consume treats as
		// success.
		InAppBillingV3ErrorCode response = InAppBillingV3ErrorCode.fromCode(data.getIntExtra("RESPONSE_CODE", 0));
		if (!response.isSuccess()) {
			listener.onPurchaseFinished(new BillingResult(InAppBillingV3Request.PURCHASE, response, "purchase"), null);
			return true;
		}
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// A signature or parse failure is passed on as the exception's result, with no purchase.
		try {
			PurchaseInfo purchase = toPurchase(purchaseData, signature);
			listener.onPurchaseFinished(new BillingResult(InAppBillingV3Request.PURCHASE,
					InAppBillingV3ErrorCode.RESULT_OK, "purchased"), purchase);
		} catch (BillingException e) {
			listener.onPurchaseFinished(e.getResult(), null);
		}
		return true;
	}

	/** Consumes a purchase so that it can be bought again. */
	void consume(PurchaseInfo purchase) throws BillingException {
		BillingLog.call("consume", purchase);
		try {
			// Consumes by purchase token; any nonzero reply is thrown as a BillingException with
			// the mapped code.
			int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getPurchaseToken());
			if (response != 0) {
				throw new BillingException(new BillingResult(InAppBillingV3Request.CONSUME_PURCHASE,
						InAppBillingV3ErrorCode.fromCode(response), "consumePurchase"));
			}
		} catch (RemoteException e) {
			throw new BillingException(new BillingResult(InAppBillingV3Request.CONSUME_PURCHASE,
					InAppBillingV3ErrorCode.REMOTE_EXCEPTION, e.toString()));
		}
	}

	/** The owned (bought, not consumed) in-app purchases whose signatures check out. */
	Inventory queryInventory() throws BillingException {
		Inventory inventory = new Inventory();
		// A null token fetches the first page; each later page uses the token from the previous
		// reply, until none is returned.
		String continuationToken = null;
		try {
			do {
				Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP,
						continuationToken);
				InAppBillingV3ErrorCode response = InAppBillingV3ErrorCode.fromCode(owned.getInt("RESPONSE_CODE"));
				if (!response.isSuccess()) {
					throw new BillingException(new BillingResult(InAppBillingV3Request.QUERY_INVENTORY, response,
							"getPurchases"));
				}
				ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
				// The data and signature lists run in parallel, so entry i of each belongs to the
				// same purchase.
				for (int i = 0; i < data.size(); i++) {
					try {
						inventory.addPurchase(toPurchase(data.get(i), signatures.get(i)));
					} catch (BillingException e) {
						BillingLog.warn("skipped purchase: " + e.getResult());
					}
				}
				continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
			} while (continuationToken != null);
		} catch (RemoteException e) {
			throw new BillingException(new BillingResult(InAppBillingV3Request.QUERY_INVENTORY,
					InAppBillingV3ErrorCode.REMOTE_EXCEPTION, e.toString()));
		}
		return inventory;
	}

	/** Unbinds the billing service. */
	void dispose() {
		// Unbinds only if binding succeeded; a second call does nothing more because connection
		// has been cleared.
		if (connection != null) {
			context.unbindService(connection);
			connection = null;
		}
		service = null;
	}

	private PurchaseInfo toPurchase(String purchaseData, String signature) throws BillingException {
		// Verification comes before parsing, so unverified data never becomes a PurchaseInfo.
		if (!SignatureVerifier.verifyPurchase(key, purchaseData, signature)) {
			throw new BillingException(new BillingResult(InAppBillingV3Request.PURCHASE,
					InAppBillingV3ErrorCode.RESULT_ERROR, "signature verification failed"));
		}
		try {
			// Every purchase is typed as an in-app item, the only item type this helper requests.
			return new PurchaseInfo(ITEM_TYPE_INAPP, purchaseData, signature);
		} catch (JSONException e) {
			throw new BillingException(new BillingResult(InAppBillingV3Request.PURCHASE,
					InAppBillingV3ErrorCode.RESULT_ERROR, "bad purchase data"));
		}
	}
}
