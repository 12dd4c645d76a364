/*
 * A singleton that runs one Amazon purchase at a time. startPurchase builds an AmazonBillingState
 * from the intent and the mode flags. onPurchaseResponse then takes that single requesting state,
 * persists the receipt and charges it on a background thread through handlePurchaseState. The mode
 * flags are copied into the state inside startPurchase, so they must be set before that call;
 * prepare resets them. The handler is kept until release, and while it is null, result messages
 * are dropped.
 */
package com.norratro.purchase.amazon;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.PurchaseResponse;
import com.norratro.purchase.AmazonPurchaseActivity;
import com.norratro.purchase.CoinNotifier;
import com.norratro.purchase.PurchaseActivityBase;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.WebApiImpl;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Buys coins with Amazon In-App Purchasing and charges them on the store server.
 * <p>
 * A paid receipt is kept in AmazonBillingHolder.sState and in the file AIA.bin until the server
 * has charged it, so that resumeBilling can charge it later. Results go to the handler of
 * AmazonPurchaseActivity: 8196 success (data "coinBalance"), 8256 Amazon failure (arg1 an
 * AmazonPurchaseResponseCode), 16385 web API failure.
 */
public class AmazonBillingManager implements PurchasingListener {

	private static final String STATE_FILE = "AIA.bin";

	private static final AmazonBillingManager instance = new AmazonBillingManager();

	/**
	 * Holds the application context, which outlives the activity that started the purchase.
	 */
	private Context context;
	private Handler handler;
	/**
	 * The one purchase waiting for Amazon's answer; it is cleared as soon as any response arrives.
	 */
	private AmazonBillingState requesting;
	private boolean chargeCoinOnly = false;
	private boolean socialMode = false;
	private boolean useAmazon = false;

	private AmazonBillingManager() {
	}

	public static AmazonBillingManager getInstance() {
		return instance;
	}

	/** Registers with Amazon In-App Purchasing; the service is then ready. */
	public void initialize(Context context) {
		this.context = context.getApplicationContext();
		PurchasingService.registerListener(this.context, this);
		AmazonPurchaseActivity.sAmazonReady = true;
	}

	/** Resets the purchase mode of the next purchase. */
	public void initialize() {
		prepare();
	}

	/** Resets the purchase mode of the next purchase. */
	public void prepare() {
		chargeCoinOnly = false;
		socialMode = false;
		useAmazon = false;
	}

	/** Drops the handler of the finished screen. */
	public void release() {
		handler = null;
	}

	public void setChargeCoinOnly(boolean chargeCoinOnly) {
		this.chargeCoinOnly = chargeCoinOnly;
	}

	public void setSocialMode(boolean socialMode) {
		this.socialMode = socialMode;
	}

	/** Marks a social purchase that pays with Amazon (as opposed to the console flow). */
	public void setUseAmazon(boolean useAmazon) {
		this.useAmazon = useAmazon;
	}

	/**
	 * Starts an Amazon purchase of the coin in the intent (the SKU is the coin id).
	 */
	public void startPurchase(Context context, Handler handler, Intent intent, String paymentId) {
		// Replaces the context and handler of any earlier purchase, so from now on results go to
		// this handler.
		this.context = context.getApplicationContext();
		this.handler = handler;
		AmazonBillingState state = new AmazonBillingState();
		state.accessToken = PurchaseActivityBase.getAccessToken();
		state.appId = intent.getStringExtra("appId");
		state.coinId = intent.getIntExtra("coinId", -1);
		state.settlementType = intent.getStringExtra("settlementType");
		state.itemCode = intent.getStringExtra("itemCode");
		state.itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
		state.paymentId = paymentId;
		state.chargeCoinOnly = chargeCoinOnly;
		// A purchase is social only when both flags are set; only then is the store session key
		// fetched, and otherwise sessionKey stays null.
		state.social = socialMode && useAmazon;
		if (state.social) {
			state.sessionKey = CoinNotifier.getStoreSessionKey(this.context);
		}
		// For example, coin id 25 gives the SKU "25"; a missing coinId extra gives "-1".
		state.sku = String.valueOf(state.coinId);
		RuntimeLog.d("startPurchase() " + state);
		requesting = state;
		// The listener is registered again with the current context before every purchase.
		PurchasingService.registerListener(this.context, this);
		PurchasingService.purchase(state.sku);
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		RuntimeLog.d("onPurchaseResponse() " + response.getRequestStatus());
		// The state is taken and cleared before the status is read, so each request is answered at
		// most once, and a response with nothing pending is dropped.
		final AmazonBillingState state = requesting;
		requesting = null;
		if (state == null) {
			return;
		}
		switch (response.getRequestStatus()) {
		case SUCCESSFUL:
			state.receiptId = response.getReceipt().getReceiptId();
			state.userId = response.getUserData().getUserId();
			// The receipt is saved to AIA.bin and to the holder before charging, so it survives a
			// failed or interrupted server call and can be charged later.
			saveState(state);
			AmazonBillingHolder.sState = state;
			// The store API calls block.
			new Thread(new Runnable() {
				@Override
				public void run() {
					handlePurchaseState(state, true);
				}
			}).start();
			break;
		// NOT_SUPPORTED maps to service unavailable and INVALID_SKU to item unavailable; every
		// other non-successful status becomes the general error.
		case NOT_SUPPORTED:
			sendResult(AmazonPurchaseResponseCode.RESULT_SERVICE_UNAVAILABLE);
			break;
		case INVALID_SKU:
			sendResult(AmazonPurchaseResponseCode.RESULT_ITEM_UNAVAILABLE);
			break;
		default:
			sendResult(AmazonPurchaseResponseCode.RESULT_ERROR);
			break;
		}
	}

	/**
	 * Charges a paid receipt on the store server; once charged it is reported fulfilled and
	 * forgotten. Blocks.
	 * 
	 * @param notify true to report the result to the purchase screen
	 */
	public void handlePurchaseState(AmazonBillingState state, boolean notify) {
		RuntimeLog.d("handlePurchaseState() " + state + " notify:" + notify);
		final WebApiImpl.JsonResult result;
		// One of three store calls is chosen: social first, then coin-only, otherwise the item
		// purchase. The last two pass !notify as their final argument.
		if (state.social) {
			result = WebApiImpl.completeCoinPurchase(context, state.appId, state.coinId, state.settlementType,
					state.receiptId, state.getSettlementResult(), state.userId, state.sessionKey);
		} else if (state.chargeCoinOnly) {
			result = WebApiImpl.completePurchaseCoin(context, state.accessToken, state.coinId, state.settlementType,
					state.receiptId, state.getSettlementResult(), state.userId, !notify);
		} else {
			// A negative parsed quantity is raised to 0 by Math.max.
			result = WebApiImpl.completeItemCoinPurchaseAmazon(context, state.accessToken, state.itemCode,
					Math.max(0, CoinNotifier.parseCoinValue(state.itemCoinQuantity)), context.getPackageName(),
					state.paymentId, state.sessionKey, state.getSettlementResult(), state.userId, !notify);
		}
		// On failure, nothing is fulfilled and AIA.bin is kept, so the receipt stays pending. arg1
		// carries the ordinal of the result code and arg2 the HTTP status.
		if (WebApiImpl.WebApiImplResultCode.RESULT_OK != result.getResultCode()) {
			if (notify) {
				Message message = Message.obtain(null, 16385, result.getResultCode().ordinal(), result.getHttpResponseCode());
				Bundle data = new Bundle();
				data.putInt("webApiRequestType", result.getRequestType().ordinal());
				data.putString("ggeeWebApiJsonError", result.getErrorMessage());
				message.setData(data);
				send(message);
			}
			return;
		}
		// Only after the server has charged the receipt is it reported fulfilled and the saved
		// copy deleted.
		PurchasingService.notifyFulfillment(state.receiptId, FulfillmentResult.FULFILLED);
		context.deleteFile(STATE_FILE);
		// The holder is cleared only if it still holds this same object, so a newer pending
		// receipt is not lost.
		if (AmazonBillingHolder.sState == state) {
			AmazonBillingHolder.sState = null;
		}
		CoinNotifier.showChargeSuccessNotification(context);
		if (notify) {
			String coinBalance = "";
			// The balance is fetched only for item purchases; social and coin-only results send an
			// empty balance, and so does a failed balance call.
			if (!state.social && !state.chargeCoinOnly) {
				WebApiImpl.JsonResult balance = WebApiImpl.getUserCoinBalance(context, state.accessToken);
				if (WebApiImpl.WebApiImplResultCode.RESULT_OK == balance.getResultCode()) {
					coinBalance = ((BalanceResponse) balance.getJsonResponse()).getBalance();
				}
			}
			Message message = Message.obtain(null, 8196);
			Bundle data = new Bundle();
			data.putString("coinBalance", coinBalance);
			message.setData(data);
			send(message);
		}
	}

	/** The receipt saved in AIA.bin, or null. */
	public AmazonBillingState loadSavedState() {
		// Without a context, set by initialize or startPurchase, there is no file to read.
		if (context == null) {
			return null;
		}
		try {
			ObjectInputStream in = new ObjectInputStream(context.openFileInput(STATE_FILE));
			try {
				return (AmazonBillingState) in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			RuntimeLog.e("loadSavedState()", e);
			return null;
		}
	}

	/**
	 * Errors are only logged, so the purchase still goes on with the in-memory holder.
	 */
	private void saveState(AmazonBillingState state) {
		try {
			ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(STATE_FILE, Context.MODE_PRIVATE));
			try {
				out.writeObject(state);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			RuntimeLog.e("saveState()", e);
		}
	}

	private void sendResult(AmazonPurchaseResponseCode code) {
		// arg1 carries the numeric code from getCode, and arg2 is always 0.
		send(Message.obtain(null, 8256, code.getCode(), 0));
	}

	private void send(Message message) {
		// The handler is read once into a local, so a release that runs between the check and the
		// send cannot cause a call on null.
		Handler target = handler;
		if (target != null) {
			target.sendMessage(message);
		}
	}
}
