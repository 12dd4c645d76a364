/*
 * Drives one InAppBillingV3 session through its BillingListener callbacks. Once billing support is
 * known, onFinishCheckBillingSupport pulls the purchase data from the intent and runs the purchase
 * on a worker thread. The finish, cancel and error callbacks then end the screen. Callbacks that
 * touch the screen post to the UI thread first and do nothing once the screen is aborted. A
 * purchase is social when the intent carries paymentId; in that case the store session key is used
 * for extraction and the payment id is not saved.
 */
package com.norratro.purchase;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.purchase.googlev3.BillingListener;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.purchase.googlev3.InAppBillingV3DialogCode;
import com.norratro.purchase.googlev3.InAppBillingV3ErrorCode;

import org.json.JSONObject;

/**
 * Pays coins with Google Play in-app billing v3 (InAppBillingV3).
 * <p>
 * Extras as WebPurchaseActivity (coinId, settlementType, itemCode unless isChaegeCoinOnly,
 * itemCoinQuantity, coinQuantity, itemId, accessToken, serviceId, appId); a social purchase
 * (SocialWebPurchaseActivity) passes coinId, paymentId, settlementType and appId.
 */
public class InAppBillingV3Activity extends PurchaseActivityBase implements BillingListener {

	/**
	 * Created only after initialize succeeds, so it is null on the early-finish path; onDestroy
	 * checks for that.
	 */
	private InAppBillingV3 billing;

	@Override
	public String getPath() {
		return "purchase/google";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A false result means the SDK is absent. The screen then finishes without setting a
		// result, which the caller receives as RESULT_CANCELED.
		if (!initialize(savedInstanceState)) {
			finish();
			return;
		}
		setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_wait"));

		final ComponentName callingActivity = getCallingActivity();
		if (callingActivity != null) {
			// When started from ChargeCoinActivity, this screen is part of an item purchase. Any
			// other calling activity makes it a direct start. With no calling activity, the base
			// default of true stays.
			setDirectStarted(!ChargeCoinActivity.class.getName().equals(callingActivity.getClassName()));
		}
		if (isDirectStarted()) {
			// A direct start begins a fresh error record. When reached through ChargeCoinActivity,
			// the record of that flow is kept.
			PurchaseErrorCode.resetErrorCode();
		}
		// Without a token in the intent, the token already shared by the earlier screens stays in
		// use.
		if (getIntent().getStringExtra("accessToken") != null) {
			setAccessToken(getIntent().getStringExtra("accessToken"));
		}
		setPaymentId(getIntent().getStringExtra("paymentId"));
		String appId = getIntent().getStringExtra("appId");
		// When the intent carries no appId, the service manager's app id is used.
		setAppId(appId != null ? appId : ServiceManager.getInstance().getAppId());

		billing = InAppBillingV3.create(this, getAppId(), this);
	}

	@Override
	protected void onDestroy() {
		if (billing != null) {
			billing.finish();
		}
		super.onDestroy();
	}

	/** Keys are ignored while the purchase runs. */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning true consumes every key event, Back included, so keys never reach the screen
		// while the purchase runs.
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is forwarded to billing without checking the request code.
		billing.handleActivityResult(requestCode, resultCode, data);
	}

	/** A social purchase carries its payment id; a console purchase gets one from the store. */
	private boolean isSocial() {
		return getIntent().hasExtra("paymentId");
	}

	@Override
	public void onFinishCheckBillingSupport(InAppBillingV3ErrorCode errorCode) {
		RuntimeLog.d("onFinishCheckBillingSupport() " + errorCode);
		if (!errorCode.isSuccess()) {
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeSettlement(
					PurchaseErrorCode.PurchaseSettlementErrorDetail.FAILED));
			// REMOTE_EXCEPTION shows the communication error dialog (1000); any other failure
			// shows the other-error dialog (1206).
			showDialogOnUiThread(InAppBillingV3ErrorCode.REMOTE_EXCEPTION == errorCode ? 1000 : 1206);
			return;
		}
		// A social purchase extracts its data using the store session key; a console purchase
		// extracts from the intent alone.
		final boolean extracted = isSocial()
				? billing.extractSocialData(getIntent(), CoinNotifier.getStoreSessionKey(getApplicationContext()))
				: billing.extractConsoleData(getIntent());
		if (!extracted) {
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeInternal(
					PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD));
			showDialogOnUiThread(1006);
			return;
		}
		// runPurchase makes blocking web API calls.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Listener callbacks may come from this thread, which is why the ones that touch
				// the screen post to the UI thread.
				billing.runPurchase(InAppBillingV3Activity.this);
			}
		}).start();
	}

	@Override
	public void onCancelPurchase() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// A cancel ends the screen with RESULT_CANCELED and no data, which PurchaseMain
				// maps to RESULT_ERROR_CANCEL.
				finishWithResultCode(RESULT_CANCELED);
			}
		});
	}

	@Override
	public void onFinishPurchase(final String coinBalance, final String itemInfo) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (isAborted()) {
					return;
				}
				// A paymentId in itemInfo overrides the billing object's id. For example, itemInfo
				// {"paymentId":"p1"} yields p1, while an empty or non-JSON itemInfo keeps
				// billing.getPaymentId().
				String paymentId = billing.getPaymentId();
				try {
					if (itemInfo != null && itemInfo.length() != 0) {
						paymentId = new JSONObject(itemInfo).optString("paymentId", paymentId);
					}
				} catch (Exception e) {
					RuntimeLog.d("onFinishPurchase() itemInfo is not JSON");
				}
				// Only a console purchase saves its id for PurchaseMain.getSavedPaymentId; a
				// social purchase received its id from the caller.
				if (paymentId != null && !isSocial()) {
					setPurchaseId(paymentId);
					savePurchaseState();
				}
				Intent intent = new Intent();
				intent.putExtra("coinBalance", coinBalance);
				intent.putExtra("itemInfo", itemInfo);
				// finishPurchase never receives null here; a missing id becomes the empty string.
				finishPurchase(intent, paymentId == null ? "" : paymentId);
			}
		});
	}

	@Override
	public void showDialogWithError(InAppBillingV3DialogCode dialogCode) {
		RuntimeLog.d("showDialogWithError() " + dialogCode);
		// Every dialog code records a failed settlement first, so that is the code shown under the
		// dialog's message.
		PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeSettlement(
				PurchaseErrorCode.PurchaseSettlementErrorDetail.FAILED));
		switch (dialogCode) {
		case DIALOG_ID_COMMNICATION_ERROR:
			showDialogOnUiThread(1000);
			break;
		case DIALOG_ID_CONNECTION_ERROR:
			showDialogOnUiThread(1200);
			break;
		case DIALOG_ID_OTHER_ERROR:
			showDialogOnUiThread(1006);
			break;
		default:
			// Dialog codes not listed above fall back to the other-error dialog (1206).
			showDialogOnUiThread(1206);
			break;
		}
	}

	@Override
	public void onRecoveryDone() {
		RuntimeLog.d("onRecoveryDone()");
	}

	private void showDialogOnUiThread(final int id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Skipped once the screen is finishing or destroyed.
				if (!isAborted()) {
					showDialog(id);
				}
			}
		});
	}
}
