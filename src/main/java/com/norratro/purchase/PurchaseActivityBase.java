/*
 * Gives every purchase screen the same start-up, saved state, finishing and error handling. The
 * access token and service id are static, so a value set by one screen is seen by the next screen
 * of the same purchase and is restored from any screen's saved state. appId and paymentId belong
 * to each screen. Results leave through finishWithResult. Web API failures go through
 * showWebApiError to a fixed set of dialog ids, which onCreateDialog maps to messages; every such
 * dialog ends the screen with RESULT_ERROR.
 */
package com.norratro.purchase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.WebApiImpl;

/**
 * Base of the purchase screens: the state they share (access token and service id of the running
 * purchase), the saved payment id, finishing with a result, and the error dialogs.
 */
public abstract class PurchaseActivityBase extends Activity {

	/** Result code of a screen that ends with an error. */
	public static final int RESULT_ERROR = 2;

	/** SharedPreferences that keep the payment id of the last purchase. */
	static final String PREF_NAME = "ggee_purchase";
	/**
	 * PurchaseMain reads and removes the id using this same preference name and key.
	 */
	static final String PREF_KEY_PAYMENT_ID = "paymentId";

	/** The access token and service id are shared by every screen of one purchase. */
	private static String sAccessToken;
	/**
	 * Holds -1 until a screen sets it or restores it from saved state.
	 */
	private static int sServiceId = -1;

	/**
	 * Stays true unless a screen decides otherwise; InAppBillingV3Activity sets it from its
	 * calling activity.
	 */
	private boolean directStarted = true;
	/**
	 * Set in onDestroy. isAborted also reports true while the screen is finishing.
	 */
	private boolean aborted = false;
	private String appId;
	private String paymentId;
	/**
	 * The value savePurchaseState writes. It is separate from paymentId, which is the id carried
	 * in saved state.
	 */
	private String purchaseId;

	/**
	 * Restores the state saved by onSaveInstanceState and applies the orientation and background
	 * that PurchaseMain was given.
	 * 
	 * @return false when the SDK has not been created
	 */
	protected boolean initialize(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// On a restore, the static token and service id are overwritten from the bundle,
			// because a recreated process starts with them empty.
			sAccessToken = savedInstanceState.getString("accessToken");
			sServiceId = savedInstanceState.getInt("serviceId", -1);
			appId = savedInstanceState.getString("appId");
			paymentId = savedInstanceState.getString("paymentId");
		}
		// Any orientation other than "landscape", including null, locks the screen to portrait.
		if ("landscape".equals(PurchaseMain.getOrientation())) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		// The bytes set through PurchaseMain.setBackground are decoded again at every screen
		// start.
		byte[] background = PurchaseMain.getBackground();
		if (background != null) {
			getWindow().setBackgroundDrawable(new BitmapDrawable(getResources(),
					BitmapFactory.decodeByteArray(background, 0, background.length)));
		}
		// The orientation and background are applied before this check, so they take effect even
		// when the SDK is missing.
		return GgeeSdk.getInstance() != null;
	}

	/**
	 * The start of a store screen: the dialog style when chosen, initialize, the access token of
	 * the intent and the SDK's service id, then the layout of that name for the orientation
	 * ("_land" in landscape).
	 * 
	 * @return false when the SDK has not been created (the screen is finished)
	 */
	protected boolean setUpScreen(Bundle savedInstanceState, String layout) {
		if (ItemListActivity.sUseDialogStyle) {
			// The theme is set before initialize and setContentView, because a theme must be
			// chosen before the activity's views are inflated.
			setTheme(GgeeSdk.getInstance().getResourceId("R.style.ggee_DialogStyleNoTranslucent"));
		}
		if (!initialize(savedInstanceState)) {
			finish();
			return false;
		}
		// Overwrites the shared token with this intent's token, which is null when the caller
		// omits it.
		setAccessToken(getIntent().getStringExtra("accessToken"));
		setServiceId(GgeeSdk.getInstance().getServiceId());
		// For example, layout "ggee_purchase_item_list" in landscape resolves to
		// "R.layout.ggee_purchase_item_list_land".
		setContentView(GgeeSdk.getInstance().getResourceId("R.layout." + layout
				+ ("landscape".equals(PurchaseMain.getOrientation()) ? "_land" : "")));
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The static token and service id are saved with each screen, so whichever screen is
		// restored puts them back.
		outState.putString("accessToken", sAccessToken);
		outState.putInt("serviceId", sServiceId);
		outState.putString("appId", appId);
		outState.putString("paymentId", paymentId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so returning from a child screen tracks this page again.
		TrackingUtil.trackPageView(getScreenName());
	}

	@Override
	protected void onDestroy() {
		// Marks the screen aborted before the base destroy, so callbacks that arrive later skip
		// their UI work.
		aborted = true;
		super.onDestroy();
	}

	/** Name of the screen for tracking. */
	public String getScreenName() {
		return getPath();
	}

	/** Path of the screen for tracking. */
	public String getPath() {
		return "purchase";
	}

	/**
	 * Static, so code with no screen instance can read the token of the running purchase.
	 */
	public static String getAccessToken() {
		return sAccessToken;
	}

	protected void setAccessToken(String accessToken) {
		sAccessToken = accessToken;
	}

	protected int getServiceId() {
		return sServiceId;
	}

	protected void setServiceId(int serviceId) {
		sServiceId = serviceId;
	}

	protected String getAppId() {
		return appId;
	}

	protected void setAppId(String appId) {
		this.appId = appId;
	}

	protected String getPaymentId() {
		return paymentId;
	}

	protected void setPaymentId(String paymentId) {
		this.paymentId = paymentId;
	}

	protected boolean isDirectStarted() {
		return directStarted;
	}

	protected void setDirectStarted(boolean directStarted) {
		this.directStarted = directStarted;
	}

	/** True once the screen is finishing or destroyed; late results are then dropped. */
	protected boolean isAborted() {
		return aborted || isFinishing();
	}

	/** Called when a screen skips its purchase (a second start of the same screen). */
	protected void onPurchaseSkipped() {
		RuntimeLog.d("onPurchaseSkipped() " + getClass().getName());
	}

	protected void setPurchaseId(String purchaseId) {
		this.purchaseId = purchaseId;
	}

	/** Saves the payment id of the current purchase so that the game can read it later. */
	protected void savePurchaseState() {
		// commit writes synchronously, so the id is stored before the next request in the calling
		// task starts.
		getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
				.putString(PREF_KEY_PAYMENT_ID, purchaseId).commit();
	}

	/**
	 * Ends a successful purchase: RESULT_OK with the extras paymentId and itemCode added to data.
	 */
	protected void finishPurchase(Intent data, String paymentId) {
		RuntimeLog.d("finishPurchase() paymentId:" + paymentId);
		// data must not be null. The itemCode extra is copied from this screen's own intent, so it
		// is null for a screen started without one.
		data.putExtra("paymentId", paymentId);
		data.putExtra("itemCode", getIntent().getStringExtra("itemCode"));
		finishWithResult(RESULT_OK, data);
	}

	protected void finishWithResult(int resultCode) {
		finishWithResult(resultCode, null);
	}

	public void finishWithResult(int resultCode, Intent data) {
		RuntimeLog.d("finishWithResult() resultCode:" + resultCode);
		// Without data only the code is set, and the caller receives null data.
		if (data == null) {
			setResult(resultCode);
		} else {
			setResult(resultCode, data);
		}
		finish();
	}

	public void finishWithResultCode(int resultCode) {
		finishWithResult(resultCode, null);
	}

	/**
	 * Records the error code of a failed web API call and shows its dialog: 1001 when offline,
	 * 1000 for HTTP errors, 1206 for an error reply and 1006 otherwise.
	 */
	protected void showWebApiError(WebApiImpl.ApiResult result) {
		// Every branch records an error code before showing its dialog, so onCreateDialog can show
		// that code.
		switch (result.getResultCode()) {
		case NETWORK_NOT_CONNECTED:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeWebApi(result.getRequestType(), result.getResultCode()));
			showDialog(1001);
			break;
		case HTTP_CLIENT_ERROR:
		case HTTP_SERVER_ERROR:
		case HTTP_OTHER_RESPONSE_CODE:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeWebApiHttp(result.getRequestType(), result.getHttpResponseCode()));
			showDialog(1000);
			break;
		case JSON_RESULT_ERROR:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeWebApiJson(result.getRequestType(),
					((WebApiImpl.JsonResult) result).getErrorMessage()));
			showDialog(1206);
			break;
		default:
			PurchaseErrorCode.setErrorCode(PurchaseErrorCode.createErrorCodeWebApi(result.getRequestType(), result.getResultCode()));
			showDialog(1006);
			break;
		}
	}

	/**
	 * Builds the error dialogs. Each shows its message and the last error code, and ends the screen
	 * with RESULT_ERROR on OK.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final String message;
		// Ids other than the six below go to the framework default, which builds no dialog.
		switch (id) {
		case 1000:
		case 1200:
			message = "R.string.ggee_error_dialog_msg_comm_error";
			break;
		case 1001:
		case 1201:
			message = "R.string.ggee_error_dialog_msg_conn_error";
			break;
		case 1006:
		case 1206:
			message = "R.string.ggee_error_dialog_msg_other_error";
			break;
		default:
			return super.onCreateDialog(id);
		}
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(GgeeSdk.getInstance().getResourceId(message))
				+ String.format("\n(0x%1$x)", PurchaseErrorCode.getLastErrorCode()));
		// The dialog is not cancelable, so OK is the only way out, and it ends the screen with
		// RESULT_ERROR.
		builder.setCancelable(false);
		builder.setPositiveButton(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_button_ok")),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finishWithResult(RESULT_ERROR);
					}
				});
		return builder.create();
	}
}
