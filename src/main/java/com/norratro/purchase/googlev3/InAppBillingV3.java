package com.norratro.purchase.googlev3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

import com.norratro.purchase.CoinNotifier;
import com.norratro.utils.Crypto;
import com.norratro.utils.android.PrefStore;

/**
 * Lifecycle: setSignatureBase64, create, one extract method, runPurchase, handleActivityResult
 * from the activity, then finish. Between consume and coin charge, purchases are kept in a local
 * encrypted store so recovery can finish them.
 */
public final class InAppBillingV3 {
	// for popup dialog(notification)
	// does not conflict with notification id
	// It uses to calendar epoch time(ms)
	private static final int notificationId = (int) System
			.currentTimeMillis();
	/**
	 * Static so that every instance shares it: the consume started after a purchase and both
	 * recovery passes hold it for their whole run, so one stored purchase record is never consumed
	 * or charged by two threads at once.
	 */
	private static final ReentrantLock purchaseLock = new ReentrantLock();

	private GgeePurchase mGgeePurchase;
	private BillingHelper mHelper;
	private BillingListener mListener;
	private Activity mAct;
	private Context mContext;
	private RecoveryListener mRecoveryListener;

	private boolean onInitDone = false;
	private boolean onExtractDone = false;

	private boolean isUpdateRecovery = false;

	/** If dispose occurs, you must re-create object. */
	private InAppBillingV3() {
		BillingLog.verbose("Constructor");
	}

	/**
	 * Set signature string that you has copied to google play developer
	 * console.<br>
	 * Call this method as much as possible early in onCreate() of TopActivity.
	 * In case of recovery, you must also call them.<br>
	 *
	 * @param signature
	 *            Signature string which registered with GooglePlay Developer
	 *            Console.
	 * @throws RuntimeException
	 *             If signature has already set up, RuntimeException occurs.
	 * @throws IllegalArgumentException
	 *             If illegal signature key is input, IllegalArgumentException
	 *             occurs.
	 */
	public static void setSignatureBase64(String signature) throws RuntimeException,
	IllegalArgumentException {
		SignatureVerifier.setSignatureBase64(signature);
	}

	GgeePurchase getGgeePurchase() {
		BillingLog.call("getGgeePurchase", mGgeePurchase);

		return mGgeePurchase;
	}

	/** The payment id of this purchase: the social one given, or the one got for it from the store. */
	public String getPaymentId() {
		return mGgeePurchase.getPaymentId();
	}

	Context getContext() {
		BillingLog.call("getContext", mContext);

		return mContext;
	}

	BillingListener getListener() {
		BillingLog.call("getListener", mListener);

		return mListener;
	}

	/**
	 * Initialize InAppBillingV3 and return InApBillingV3 instance. Call this
	 * method as much as possible early in onCreate() of TopActivity.(For also
	 * Charge coin confirm)<br>
	 * Set signature string that you had contracted before the initialization.<br>
	 *
	 * @param context
	 *            The context which will be used by InAppBillingV3
	 * @param appId
	 *            Application id.
	 * @param listener
	 *            The listener that will be invoked upon completion of this
	 *            InAppBillingV3 processing.
	 * @return The instance of InAppBillingV3.
	 * @throws NullPointerException
	 *             If {@code context} or {@code appId} is null,
	 *             NullPointerException occurs.
	 * @throws IllegalStateException
	 *             If this object has already initialized, IllegalStateException
	 *             occurs.
	 * @see #setSignatureBase64(String)
	 * @see #finish()
	 * @see #startRecoveryAsync(Context, String, RecoveryListener)
	 */
	public static InAppBillingV3 create(Context context, String appId,
			BillingListener listener) throws IllegalStateException {
		BillingLog.info("InAppBillingV3 initialize");
		BillingLog.call("initialize", context, appId, listener);

		// Each call builds a fresh instance, so every flag starts false.
		InAppBillingV3 inAppBillingV3 = new InAppBillingV3();
		inAppBillingV3.setUp(context, appId, listener,
				NullRecoveryListeners.getInstance());

		return inAppBillingV3;
	}

	private void setUp(Context context, String appId,
			BillingListener listener, RecoveryListener recoveryListener)
					throws IllegalStateException {
		BillingLog.call("init", context, appId, listener, recoveryListener);
		if (context == null || appId == null) {
			BillingLog.verbose("NullPointerException");
			// must be not null
			throw new NullPointerException();
		}

		BillingLog.setContext(context);

		if (onInitDone ) {
			BillingLog.debug("onInitDone : already set up");
			// Already set up
			throw new IllegalStateException("already set up");
		}

		BillingLog.debug("Starting init");

		// Resets the recovery and extract flags before a new session starts.
		cleanFields();

		mHelper = new BillingHelper(context,
				"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAxDLoYV1Pzbr5sQ+Q+QvDA00t/Mox0qveWKTt8iWpAfIJ32BdMorbNDD0NujJyTn97VzDQBX6aiAQV3IQ+HPTocKKoUWGMqjpK/VDWt4JIM/jkvKjwXeiFyxesw5UiXkzPBwoyYvyOUG8dH1IIBn7338dwG/Mh3Ba6KAqnE8GR8NShvFaAiqMxGwT9hiRQvAnkrS7I/FMifasfGa1WP4tyId9pgp2uX4UI2n4cDxRk4yaEh5Cs6fEdN0Tm9b8MWLRqJf5wErJ12ZTtVlOTkmv3gQNvRGbGa3xeiNHIgakhPu1YQNqQXs6JLds5p21F7Vu64A/yP2ksVo34gRgWv167QIDAQAB");

		mContext = context;

		mGgeePurchase = new GgeePurchase();
		mGgeePurchase.setAppId(appId);

		if (listener != null) {
			BillingLog.verbose("set inAppBillingV3Listener");
			mListener = listener;
		} else {
			BillingLog.verbose("set inAppBillingV3<Null>Listener");
			mListener = NullListeners.getInstance();
		}

		if (recoveryListener != null) {
			BillingLog.verbose("set recoverListener");
			mRecoveryListener = recoveryListener;

		} else {
			BillingLog.verbose("set InAppBillingV3NullRecoveryListener");
			mRecoveryListener = NullRecoveryListeners.getInstance();
		}

		BillingLog.verbose("Starting setup");
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		mHelper.startSetup(new BillingHelper.SetupFinishedListener() {

			@Override
			public void onSetupFinished(BillingResult result) {
				BillingLog.call("Setup finished.", result);
				if (result.isSuccess()) {
					BillingLog.debug("Setup successful.:");
					// Set only on successful setup. Until then, both extract methods return false.
					onInitDone = true;
					mListener.onFinishCheckBillingSupport(InAppBillingV3ErrorCode.RESULT_OK);
				} else {
					BillingLog.verbose("Setup not success");
					// REMOTE_EXCEPTION is forwarded as it is. Every other setup failure is passed
					// on as RESULT_BILLING_UNAVAILABLE.
					if (result.getResponse() == InAppBillingV3ErrorCode.REMOTE_EXCEPTION) {
						BillingLog.warn("Problem service disconnected: " + result);
						BillingDiagnostics.reportRemoteException();
						mListener
						.onFinishCheckBillingSupport(InAppBillingV3ErrorCode.REMOTE_EXCEPTION);
					} else {
						// Google Play is not available.
						BillingLog.warn("Problem setting up in-app billing: "
								+ result);
						BillingDiagnostics.report(result.getMessage());
						mListener
						.onFinishCheckBillingSupport(InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE);
					}
				}
			}
		});
	}

	/**
	 * End purchase flow. This method must be called.
	 *
	 * <p>
	 * Disposes the billing helper and resets the init flag. You can again call
	 * {@link #create} after this.
	 */
	public void finish() {
		BillingLog.verbose("finish");

		try {
			// Cleared first, so the instance reads as uninitialized even if dispose throws.
			// RuntimeException is swallowed.
			onInitDone = false;
			if (mHelper != null) {
				BillingLog.verbose("mHelper is null");
				mHelper.dispose();
			}
			// mHelper is null from here on, so handleActivityResult must not be called on this
			// instance after finish.
			mHelper = null;
		} catch (RuntimeException e) {
			BillingLog.info("finish e");
		}
	}

	/** Resets the per-session flags. */
	private void cleanFields() {
		BillingLog.verbose("cleanFields");
		isUpdateRecovery = false;
		onExtractDone = false;
	}

	/**
	 * Set purchase data to class to call Google Play billing.
	 *
	 * @param extra
	 *            Extras passed from GGEE platform ad this is exchanged
	 *            PurchaseData.
	 * @throws NullPointerException
	 *             If extra is null, NullPointerException occurs.
	 * @see #runPurchase(Activity)
	 */
	public boolean extractConsoleData(Intent extra) {
		BillingLog.call("extractDataConsole", extra);

		if (!onInitDone) {
			BillingLog.verbose("is not init");
			return false;
		}

		mGgeePurchase.setAccessToken(extra
				.getStringExtra("accessToken"));
		mGgeePurchase.setSettlementType(extra
				.getStringExtra("settlementType"));
		mGgeePurchase.setCoinId(extra.getIntExtra("coinId", -1));
		mGgeePurchase.setChargeCoinOnly(extra.getBooleanExtra(
				"isChaegeCoinOnly", false));
		mGgeePurchase.setItemId(extra.getIntExtra("itemId",
				-1));
		mGgeePurchase.setSocial(false);
		mGgeePurchase
		.setItemCoinQuantity(extra.getStringExtra("itemCoinQuantity"));
		mGgeePurchase.setCoinQuantity(extra
				.getStringExtra("coinQuantity"));

		// The appId given at create takes precedence over the one in the intent.
		if(mGgeePurchase.getAppId()==null){
			BillingLog.verbose("getAppId null");
			mGgeePurchase.setAppId(extra.getStringExtra("appId"));
		}

		if (mGgeePurchase.isChargeCoinOnly()) {
			BillingLog.verbose("ChargeCoinOnly:true");
			// The literal string "null" is stored, not a null reference.
			mGgeePurchase.setItemCode("null");
		} else {
			BillingLog.verbose("ChargeCoinOnly:false");
			mGgeePurchase.setItemCode(extra
					.getStringExtra("itemCode"));
		}

		// Missing coinId reads as -1 and is rejected. Fields set above stay set, and onExtractDone
		// keeps any earlier true value.
		if (mGgeePurchase.getCoinId() <= 0) {
			BillingLog.verbose("invalid coinId");
			return false;
		} else {
			BillingLog.debug("extractData() console " + mGgeePurchase.toString());
			onExtractDone = true;
			return true;
		}
	}

	/**
	 * Set social platform data to class to call Google Play billing.
	 *
	 * @param extra
	 *            Extras passed from GGEE platform ad this is exchanged
	 *            PurchaseData.
	 * @param gsSig
	 *            Certification code passed at app start.
	 * @throws NullPointerException
	 *             If extra is null, NullPointerException occurs.
	 * @see #runPurchase(Activity)
	 */
	public boolean extractSocialData(Intent extra, String gsSig) {
		BillingLog.call("extractDataSocial", extra, gsSig);

		if (!onInitDone) {
			BillingLog.verbose("is not init");
			return false;
		}

		mGgeePurchase.setCoinId(extra.getIntExtra(
				"coinId", -1));
		mGgeePurchase.setPaymentId(extra
				.getStringExtra("paymentId"));
		mGgeePurchase.setSettlementType(extra
				.getStringExtra("settlementType"));
		if(mGgeePurchase.getAppId()==null){
			BillingLog.verbose("getAppId is null");
			mGgeePurchase.setAppId(extra.getStringExtra("appId"));
		}

		// The literal string "null" is stored, not a null reference.
		mGgeePurchase.setAccessToken("null");
		mGgeePurchase.setGsSig(gsSig);
		mGgeePurchase.setSocial(true);

		if (mGgeePurchase.getCoinId() <= 0) {
			BillingLog.verbose("invalid coinId");
			return false;
		} else {
			BillingLog.debug("extractData() social " + mGgeePurchase.toString());
			onExtractDone = true;
			return true;
		}
	}

	/**
	 * A purchase to run must be set necessary data by
	 * {@link #extractSocialData(Intent, String)} or
	 * {@link #extractConsoleData(Intent)}.<br>
	 * If this not did it, cause IllegalStateException.<br>
	 *
	 * @param activity
	 *            The activity which will be parent of the Purchase dialog.
	 * @throws NullPointerException
	 *             If activity is null, NullPointerException occurs.
	 * @throws IllegalStateException
	 *             If no purchase data was extracted, IllegalStateException
	 *             occurs.
	 * @see #setSignatureBase64(String)
	 * @see #create(Context, String, BillingListener)
	 * @see #finish()
	 * @see #extractSocialData(Intent, String)
	 * @see #extractConsoleData(Intent)
	 */
	public void runPurchase(Activity activity)
			throws IllegalStateException {
		BillingLog.call("runPurchase()", activity);

		// Checked before the activity, so a null activity with no extracted data throws
		// IllegalStateException.
		if (!onExtractDone) {
			BillingLog.verbose("is not init");
			throw new IllegalStateException();
		}

		if (activity == null) {
			BillingLog.verbose("Activity is null");
			// must be not null
			throw new NullPointerException();
		}

		mAct = activity;

		// Each server step must succeed before the next runs. On failure the method only logs and
		// returns, with no listener callback.
		if (!PaymentFlow.requestPaymentId(this)) {
			BillingLog.debug("getPaymentID fail");
		} else if (!PaymentFlow.requestInAppKey(this)) {
			BillingLog.verbose("GetInAppKey fail");
		} else {
			// The purchase flow is always launched on the main thread, whichever thread calls
			// runPurchase.
			Handler handler = new Handler(Looper.getMainLooper());
			handler.post(new Runnable() {
				public void run() {
					BillingLog.verbose("run startIntentSenderForResult");
					launchPurchaseFlow();
				}
			});

		}
	}

	private void launchPurchaseFlow() {
		BillingLog.verbose("startIntentSenderForResult");
		try {
			BillingLog.info("startIntentSenderForResult");
			String payload = createDeveloperPayload();
			String productId = mGgeePurchase.getProductId();
			// Called before every launch, not only after recovery.
			mListener.onRecoveryDone();
			mHelper.launchPurchaseFlow(mAct, productId, "inapp", 93761,
					mPurchaseFinishedListener, payload);
		} catch (RuntimeException e) {
			BillingLog.exception("IntentSender:" + e, e);
			BillingDiagnostics.reportRuntimeException();
			mListener.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
		}
	}

	private BillingHelper.PurchaseFinishedListener mPurchaseFinishedListener = new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, final PurchaseInfo purchase) {
			BillingLog.verbose("Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				// An already owned item shows OTHER_ERROR, not the ALL_FINISH dialog.
				if (result.getResponse() == InAppBillingV3ErrorCode.RESULT_ITEM_ALREADY_OWNED) {
					BillingDiagnostics.report(result.getMessage());
					BillingLog.verbose("error dialog :DIALOG_ID_OTHER_ERROR");
					mListener.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
				} else {
					BillingLog.error("Error purchasing: " + result);
					BillingLog.alert("Error:" + result.getResponse());

					// A user cancel is not reported to diagnostics.
					if (result.getResponse() == InAppBillingV3ErrorCode.RESULT_USER_CANCELED) {
						BillingLog.info("cancel");
						BillingLog.debug("call OnCancelPurchase");
						mListener.onCancelPurchase();
					} else {
						BillingLog.verbose("purchase is Error");
						BillingDiagnostics.report(result.getMessage());
						if (result.getResponse() == InAppBillingV3ErrorCode.RESULT_BILLING_UNAVAILABLE) {
							BillingLog
							.verbose("error dialog :DIALOG_ID_COMMNICATION_ERROR");
							mListener
							.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_COMMNICATION_ERROR);
						} else {
							BillingLog
							.verbose("error dialog :DIALOG_ID_OTHER_ERROR_ALL_FINISH");
							mListener
							.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
						}
					}
				}
			} else if (!verifyDeveloperPayload(purchase)) {
				BillingLog.error("Error purchasing. Authenticity verification failed.");
				BillingDiagnostics.report(result.getMessage());
				mListener
				.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);
			} else {
				BillingLog.info("Purchase successful.");
				consumeAsync(purchase);
			}
		}
	};

	private void consumeAsync(final PurchaseInfo purchase) {
		BillingLog.call("consumeAsync", purchase);

		// Consume and charge make blocking calls, so they run off the callback thread. The lock is
		// held from consume through charge.
		new Thread(new Runnable() {
			public void run() {
				BillingLog.verbose("Starting consumption.");

				BillingLog.verbose("asyncConsume lock");
				purchaseLock.lock();
				try {
					// Flags are read when the thread runs, not when the purchase finished.
					runConsume(purchase, mGgeePurchase.isChargeCoinOnly(),
							mGgeePurchase.isSocial(), false /* isRecovery */);
				} catch (RuntimeException e) {
					BillingLog.error("consume");
					BillingDiagnostics.reportRuntimeException();
					mListener
					.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR);
				} finally {
					purchaseLock.unlock();
					BillingLog.verbose("asyncConsume unlock");
				}
			}
		}).start();
	}

	/** Creates the developer payload from the current purchase data. */
	private String createDeveloperPayload() {
		BillingLog.verbose("createDeveloperPayload");

		DeveloperPayload p = new DeveloperPayload(
				mGgeePurchase, true);
		return p.getPayload();
	}

	/** Verifies the developer payload of a purchase. */
	private boolean verifyDeveloperPayload(PurchaseInfo p) {
		BillingLog.call("verifyDeveloperPayload", p);

		String payload = p.getDeveloperPayload();
		BillingLog.call("payload:", payload);
		String recoveredPayload = createDeveloperPayload();

		if (recoveredPayload.equals(payload)) {
			BillingLog.verbose("verifyDeveloperPayload : true");
			return true;
		} else {
			BillingLog.alert("verifyDeveloperPayload : false");
			return false;
		}
	}

	/**
	 * Called from calling activity to perform Purchase. Pass requestCode,
	 * resultCode, and data to this method and return result.
	 *
	 * @param requestCode
	 *            request code > Pass attached requestCode or appropriate value.
	 * @param resultCode
	 *            result code > Pass attached requestResult or appropriate
	 *            value.
	 * @param data
	 *            receive intent
	 * @return Does handled this activity?
	 */
	public boolean handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		BillingLog.call("handleActivityResult", requestCode, resultCode, data);

		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	private boolean runConsume(PurchaseInfo purchase,
			boolean isChargeCoinOnly, boolean isSocial, boolean isRecovery) {
		BillingLog.call("run consume", purchase, isChargeCoinOnly, isSocial,
				isRecovery);

		// A nonzero result stops the purchase before anything is stored or consumed.
		int errorCode = PaymentFlow
				.registerPurchase(this, purchase);
		if (errorCode != 0) {
			BillingLog.verbose("");
			mListener
			.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_COMMNICATION_ERROR);
			return false;
		}

		InAppBillingV3ErrorCode consumeResult = InAppBillingV3ErrorCode.RESULT_OK;

		// The record is stored before consume so that a purchase already paid on Google Play stays
		// on disk if the process dies during consume or charge; recoverFromWebApi later finds it
		// there.
		savePurchase(purchase);

		BillingResult result = new BillingResult(InAppBillingV3Request.CONSUME_PURCHASE,
				InAppBillingV3ErrorCode.RESULT_OK, "");
		try {
			BillingLog.verbose("call consume");
			mHelper.consume(purchase);
			// Rewrites the same order id entry with RESULT_OK, which tells recoverFromWebApi that
			// only the coin charge is still pending.
			updatePurchase(purchase, InAppBillingV3ErrorCode.RESULT_OK);

		} catch (BillingException e) {
			BillingLog.call("consume Error", e);

			result = e.getResult();

			consumeResult = result.getResponse();
			if (!isRecovery) {
				BillingLog.verbose("consume/recovery");
				BillingDiagnostics.report(result.getMessage());
			}

			// On consume failure the record is dropped at once, and the failure code is passed on
			// to runChargeCoin, which reports it to the server.
			deletePurchase(purchase);
		}

		return runChargeCoin(purchase, consumeResult, result,
				isChargeCoinOnly, isSocial, isRecovery);
	}

	private boolean runChargeCoin(PurchaseInfo purchase,
			InAppBillingV3ErrorCode consumeResult, BillingResult result,
			boolean isChargeCoinOnly, boolean isSocial, boolean isRecovery) {
		BillingLog.call("runGgeeChargeCoin", purchase, consumeResult, result,
				isChargeCoinOnly, isSocial, isRecovery);

		if (consumeResult.isSuccess()) {
			int chargeResult;
			String itemInfo = "";
			if (isSocial) {
				BillingLog.verbose("social game");
				chargeResult = PaymentFlow.chargeSocialCoin(this,
						purchase);
			} else {
				if (isChargeCoinOnly) {
					BillingLog.verbose("chargeCoinOnly");
					chargeResult = PaymentFlow.chargeCoin(this, purchase,
							isRecovery);
				} else {
					BillingLog.verbose("item coin purchase");
					chargeResult = PaymentFlow.purchaseItemWithCoin(this, purchase,
							isRecovery);
				}

				// Stays empty for social purchases.
				itemInfo = mGgeePurchase.getItemInfo();
			}

			String coinBalance = "";
			if (chargeResult == 0) {
				BillingLog.verbose("coin charge success");

				// If consume is succeed, delete purchase record.
				deletePurchase(purchase);

				// The balance is fetched only for item purchases. Coin-only and social purchases
				// report an empty balance.
				if (!isChargeCoinOnly && !isSocial) {
					BillingLog.verbose("update balance");
					// normal takes balance
					coinBalance = PaymentFlow
							.getCoinBalance(this);
				}
				// so from this point(GGEE Server side is alerady charge coin).
				// thereofre, update recovery flag true.
				isUpdateRecovery = true;
				// The id is the purchase time cast to int, which keeps its low 32 bits. For
				// example, 4,294,967,297 ms (2^32 + 1) becomes 1.
				CoinNotifier.showChargeSuccessNotificationWithId(mContext,
						(int) purchase.getPurchaseTime());

				// Tell you completion of purchase(coin charge)

				BillingLog.debug("call onFinishPurchase");
				mListener.onFinishPurchase(coinBalance, itemInfo);
				return true;
			} else {
				BillingLog.verbose("coin charge fail");

				mListener
				.showDialogWithError(InAppBillingV3DialogCode.DIALOG_ID_CONNECTION_ERROR);
				return false;
			}

		} else {
			BillingLog.verbose("consume error");

			// we can delete the record
			int errorCode = PaymentFlow
					.reportConsumeError(this, purchase, consumeResult);

			if (errorCode == 0) {
				BillingLog.verbose("consume error success");
				deletePurchase(purchase);
			}

			// result is null when recoverFromWebApi calls this method, so this check must stay
			// ahead of getMessage().
			if (!isRecovery && result != null) {
				BillingLog.verbose("consume error fail");
				// Save log consume error.
				BillingDiagnostics.report(result.getMessage());
			}

			mListener.showDialogWithError(
					InAppBillingV3DialogCode.DIALOG_ID_OTHER_ERROR_ALL_FINISH);

			return false;
		}
	}

	public static void startRecoveryAsync(final Context context,
			final String appId, final RecoveryListener listener) {
		BillingLog.call("startRecoveryAsync", context, appId, listener);

		new Thread(new Runnable() {
			public void run() {
				recover(context, appId, listener);
			}
		}).start();
	}

	/**
	 * If a purchase occurred when the network was unstable and failed, there is
	 * the potential of purchase recovery.
	 *
	 * @param context
	 *            The context which will be parent of the Purchase dialog.
	 * @param appId
	 *            The application id.
	 * @param listener
	 *            The recovery listener.
	 * @see #setSignatureBase64(String)
	 */
	private static synchronized void recover(Context context,
			String appId, RecoveryListener listener) {
		BillingLog.call("startRecovery:", context, appId, listener);

		try {
			InAppBillingV3 billing = new InAppBillingV3();
			billing.setUp(context, appId, billing.new RecoveryBillingListener(billing), listener);
		} catch (Exception e) {
			BillingLog.exception("Recovery:" + e.toString(), e);
		}
	}

	/**
	 * GP getPurchase Recovery
	 */
	private synchronized void recoverGetPurchases() {
		BillingLog.verbose("recoveryGetPurchase");
		// get Purchases from play store
		Inventory inv = null;
		try {
			BillingLog.verbose("start get Purchases");
			inv = mHelper.queryInventory();
		} catch (BillingException e) {
			BillingLog.error("getPurchase Error :" + e);
			return;
		}

		// with the case of purchases from GP is non-exist
		if (inv == null) {
			BillingLog.debug("recoveryGetPurchase :inv null");
			return;
		} else {
			List<PurchaseInfo> purchases = inv.getAllPurchases();

			if (!purchases.isEmpty()) {
				BillingLog.verbose("purchases not empty");
				CoinNotifier.showRecoveryNotification(mContext,
						notificationId, System.currentTimeMillis());
			}

			BillingLog.verbose("recoveryGetPurchase try lock");
			purchaseLock.lock();
			try {
				// loop the purchases and verify
				for (PurchaseInfo p : purchases) {
					BillingLog.verbose("loop Consume Recovery ");
					DeveloperPayload devPayload;
					try {
						devPayload = new DeveloperPayload(
								p.getDeveloperPayload(), true);
					} catch (NullPointerException e) {
						BillingLog.verbose("NullPointerException");
						recoverGoogleV1Purchase(p);
						continue;
					}
					mGgeePurchase.setAccessToken(devPayload.getAccessToken());
					mGgeePurchase.setProductId(p.getProductId());
					mGgeePurchase.setSocial(devPayload.isSocial());
					mGgeePurchase.setSettlementType(devPayload.getSettlementType());

					// isChargeCoinOnly is always true during recovery, so no item purchase is run
					// and no balance is fetched here.
					runConsume(p, true, mGgeePurchase.isSocial(),
							true);
				} // end for loop

			} finally {
				purchaseLock.unlock();
				BillingLog.verbose("recoveryGetPurchase unlock");
			}
		}
	}

	/**
	 * GGEE WebAPI recovery
	 */
	private synchronized void recoverFromWebApi() {
		BillingLog.verbose("recoveryGGEEWebApi");
		BillingLog.verbose("recoveryGGEEWebApi try lock");
		purchaseLock.lock();
		try{
			List<PurchaseInfo> purchases = loadPurchases();
			if (purchases == null) {
				BillingLog.debug("Purchases == null");
				return;
			}

			if (!purchases.isEmpty()) {
				BillingLog.verbose("purchase Empty");
				CoinNotifier.showRecoveryNotification(mContext,
						notificationId, System.currentTimeMillis());
			}
			for (PurchaseInfo p : purchases) {
				BillingLog.info("purchase:" + p.toString());

				DeveloperPayload devPayload;
				try {
					devPayload = new DeveloperPayload(
							p.getDeveloperPayload(), true);
				} catch (NullPointerException e) {
					recoverWebApiPurchase(p);
					continue;
				}
				mGgeePurchase.setAccessToken(devPayload.getAccessToken());
				mGgeePurchase.setProductId(p.getProductId());
				mGgeePurchase.setSocial(devPayload.isSocial());
				mGgeePurchase.setSettlementType(devPayload.getSettlementType());

				// The stored consume result decides the path: RESULT_OK retries the charge,
				// anything else reports the consume error.
				runChargeCoin(p, p.getConsumeResult(),
						null /* not use */, true, devPayload.isSocial(), true);
			}
		}finally{
			purchaseLock.unlock();
			BillingLog.verbose("recoveryGGEEWebApi unlock");
		}

	}

	private DeveloperPayload recoverGoogleV1Payload(PurchaseInfo p) {
		BillingLog.call("recoveryGoogleV1GetPayload", p);

		DeveloperPayload devPayload = new DeveloperPayload(
				p.getDeveloperPayload(), false);

		mGgeePurchase.setAccessToken(devPayload.getAccessToken());
		mGgeePurchase.setProductId(p.getProductId());
		mGgeePurchase.setSocial(devPayload.isSocial());
		mGgeePurchase.setSettlementType(devPayload.getSettlementType());
		mGgeePurchase.setItemCode(devPayload.getItemCode());
		mGgeePurchase.setPaymentId(devPayload.getPaymentId());

		BillingLog.verbose("payload:" + devPayload.toString());
		return devPayload;
	}

	private void recoverWebApiPurchase(PurchaseInfo p) {
		BillingLog.call("start: recoveryGoogleV1GGeeWebApi", p);

		recoverGoogleV1Payload(p);

		recoverChargeCoin(p);
	}

	/** chargeCoin Recovery */
	private void recoverChargeCoin(PurchaseInfo p) {
		BillingLog.call("recoveryGoogleV1ChargeCoin", p);

		int chargeResult;
		if (mGgeePurchase.isSocial()) {
			BillingLog.verbose("runCoinPurchaseComplete");
			chargeResult = PaymentFlow.completeCoinPurchase(
					this, p);
		} else {
			// recovery item coin purchase purchases
			BillingLog.verbose("runPurchaseItemCoinPurchaseComplete");
			chargeResult = PaymentFlow.completeItemCoinPurchase(
					this, p);
		}

		if (chargeResult == 0) {
			BillingLog.verbose("V1 CoinCharge success");
			// If consume is succeed, delete purchase record.
			deletePurchase(p);

			// so from this point(GGEE Server side is alerady charge coin).
			// thereofre, update recovery flag true.
			isUpdateRecovery = true;
			CoinNotifier.showChargeSuccessNotificationWithId(mContext,
					(int) p.getPurchaseTime());
		}
	}

	private void recoverGoogleV1Purchase(PurchaseInfo p) {
		BillingLog.call("start: recoveryGoogleV1Purchase", p);

		recoverGoogleV1Payload(p);

		savePurchase(p);
		try {
			BillingLog.verbose("call consume");
			mHelper.consume(p);
			updatePurchase(p,InAppBillingV3ErrorCode.RESULT_OK);

		} catch (BillingException e) {
			BillingLog.call("consume Error", e);
			deletePurchase(p);
			return;
		}

		recoverChargeCoin(p);
	}

	private static String getRandomString(int length) {
		BillingLog.call("getRandomString", length);

		String src = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		Random rnd = new Random();

		StringBuffer buf = new StringBuffer();
		// Each character is picked uniformly from the 62 letters and digits. A length of 0 returns
		// an empty string.
		for (int i = 0; i < length; i++) {
			buf.append(src.charAt(rnd.nextInt(src.length())));
		}
		return buf.toString();
	}

	private void updatePurchase(PurchaseInfo p,
			InAppBillingV3ErrorCode errorCode) {
		BillingLog.call("updatePurchase", p, errorCode);

		if (p != null) {
			JSONObject json = loadJson();
			if (json == null) {
				json = new JSONObject();
			}

			JSONObject purchase = new JSONObject();

			// original JSON is stored encrypted and Base64 encoded
			byte[] originbyte = p.getJson().getBytes();
			// The same key bytes are used to decrypt in loadPurchases. Changing one side makes
			// every stored record unreadable.
			byte[] encBytes = Crypto.encrypt(originbyte,
					"YSWNUaBNW27wIBEaKIgqYDIyd6Z6YftY".getBytes());
			String origin = Base64.encodeToString(encBytes, Base64.NO_WRAP);

			try {
				purchase.put("type", p.getType());
				purchase.put("origin", origin);
				purchase.put("signature", p.getSignature());
				// The key "consumme" must match the one loadPurchases reads.
				purchase.put("consumme", errorCode.getCode());
				// Filler value made of fixed parts and two random 5-character runs, 4+5+9+5 = 23
				// characters in all. loadPurchases never reads it back.
				purchase.put("h2K84PKwuE9fM", "86sV" + getRandomString(5) + "I5ronsYGc"
						+ getRandomString(5));

				// Keyed by order id, so each order has at most one record and saving the same
				// order again overwrites it.
				json.put(p.getOrderId(), purchase);
				BillingLog.verbose("JSON:" + purchase.toString());
			} catch (JSONException e) {
				BillingLog.exception("JSON Create Error:", e);
			}
			// Saved even when a put failed, so the other entries in the store are kept.
			saveJson(json);
		}
	}

	private void savePurchase(PurchaseInfo p) {
		BillingLog.call("savePurchase", p);
		updatePurchase(p, p.getConsumeResult());
	}

	private void deletePurchase(PurchaseInfo p) {
		BillingLog.call("deletePurchase", p);

		if (p == null) {
			BillingLog.verbose("is null");
			return;
		}

		JSONObject json = loadJson();
		if (json == null) {
			BillingLog.verbose("load null");
			// Nothing is stored, so there is nothing to remove.
			return;
		}

		BillingLog.verbose("json.remove");
		json.remove(p.getOrderId());
		saveJson(json);
	}

	private JSONObject loadJson() {
		BillingLog.verbose("loadJson");

		String list = PrefStore.load(
				mContext, "VFvJhSPm20lRI", "V7f81xO9kmFHQXxuowi3ujlsadf43fjB", "iBfYdbxDstm7FVmmUgL4EU");

		if (list == "") {
			BillingLog.debug("list is Null");
			return null;
		}

		JSONObject json = null;
		try {
			// Unparsable stored text is returned as null. updatePurchase then starts a new object
			// and overwrites the store.
			json = new JSONObject(list);
		} catch (JSONException e) {
			// unreadable data is treated as no data
		}

		return json;
	}

	private void saveJson(JSONObject json) {
		BillingLog.call("saveJson", json);

		if (json == null) {
			BillingLog.verbose("is null");
			PrefStore.save(mContext, "VFvJhSPm20lRI", "",
					"V7f81xO9kmFHQXxuowi3ujlsadf43fjB", "iBfYdbxDstm7FVmmUgL4EU");
		} else {
			PrefStore.save(mContext, "VFvJhSPm20lRI", json.toString(),
					"V7f81xO9kmFHQXxuowi3ujlsadf43fjB", "iBfYdbxDstm7FVmmUgL4EU");
		}
	}

	private List<PurchaseInfo> loadPurchases() {
		BillingLog.verbose("loadPurchase");

		List<PurchaseInfo> purchases = new ArrayList<PurchaseInfo>();

		JSONObject json = loadJson();
		if (json == null) {
			BillingLog.debug("loadJson : null");
			return purchases;
		}

		Iterator<?> keys = json.keys();
		while (keys.hasNext()) {
			BillingLog.verbose("json has next");
			try {
				JSONObject p = json.getJSONObject((String) keys.next());
				BillingLog.verbose("json:" + p.toString());

				byte[] encBytes = Base64.decode(p.getString("origin"),
						Base64.NO_WRAP);
				String origin = new String(Crypto.decrypt(encBytes,
						"YSWNUaBNW27wIBEaKIgqYDIyd6Z6YftY".getBytes()), "UTF-8");

				PurchaseInfo purchase = new PurchaseInfo(p.getString("type"),
						origin, p.getString("signature"));

				InAppBillingV3ErrorCode errorCode = InAppBillingV3ErrorCode
						.fromCode(p.getInt("consumme"));

				purchase.setConsumeResult(errorCode);

				// An entry that fails to decode is skipped with a log line and stays in the store.
				purchases.add(purchase);
			} catch (JSONException e) {
				BillingLog.error("LOAD JSON ERROR:" + e);
			} catch (UnsupportedEncodingException e) {
				BillingLog.error("LOAD JSON ERROR:" + e);
			}
		}

		return purchases;
	}

	@Override
	public String toString() {
		return "InAppBillingV3 [mHelper=" + mHelper + ", onInitDone=" + onInitDone + ", onExtractDone="
				+ onExtractDone + ", mContext=" + mContext + ", mGgeePurchase=" + mGgeePurchase + ", mListener="
				+ mListener + ", mRecoveryListener=" + mRecoveryListener + ", isUpdateRecovery=" + isUpdateRecovery
				+ ", mAct=" + mAct + ", mPurchaseFinishedListener=" + mPurchaseFinishedListener + "]";
	}


	private class RecoveryBillingListener implements BillingListener{

		private InAppBillingV3 inAppBillingV3;

		public RecoveryBillingListener(InAppBillingV3 inAppBillingV3) {
			BillingLog.call("RecoveryInAppBillingV3Listener:constructor",inAppBillingV3);
			this.inAppBillingV3 = inAppBillingV3;
		}

		@Override
		public void onFinishCheckBillingSupport(InAppBillingV3ErrorCode errorCode) {
			BillingLog.call("OnFinishCheckBillingSupport",errorCode);

			if(errorCode.isSuccess()){
				BillingLog.verbose("success");
				// The outer instance and inAppBillingV3 are the same object here, because recover
				// builds this listener with billing.new, so mGgeePurchase and mContext belong to
				// the recovering instance.
				mGgeePurchase.setGsSig(CoinNotifier.getStoreSessionKey(mContext));

				BillingLog.verbose("OnFinishCheckBillingSupport: OK");

				// The recovery work makes blocking calls, so it runs on its own thread and the
				// setup callback returns at once.
				new Thread(new Runnable() {
					public void run() {
						BillingLog.verbose("thread run");

						try {
							// GGEE WebAPI-based recovery
							inAppBillingV3.recoverFromWebApi();

							// getPurchase recovery
							inAppBillingV3.recoverGetPurchases();

							// update GGEE-GP information with new coin amount
							if (!inAppBillingV3.mGgeePurchase.isSocial() && inAppBillingV3.isUpdateRecovery) {
								PaymentFlow.notifyRecoveredBalance(inAppBillingV3, inAppBillingV3.mRecoveryListener);
							}

						} catch (RuntimeException e) {
							BillingLog.verbose("RuntimeException");
						} finally {
							BillingLog.verbose("cancel Notification");
							// Runs whether or not recovery succeeded, so the recovery notification
							// shown at the start never stays on screen, and the instance is always
							// disposed.
							CoinNotifier.cancelNotification(inAppBillingV3.mContext,notificationId);
							inAppBillingV3.finish();
						}
					}
				}).start();
			}else{
				BillingLog.verbose("OnFinishCheckBillingSupport: "+errorCode.toString());
				try{
					// Setup failed, so nothing is recovered and the helper is released at once.
					inAppBillingV3.finish();
				}catch(IllegalStateException e){
					BillingLog.verbose("IllegalStateException");
				}
			}
		}

		/**
		 * During recovery there is no user interface, so the purchase callbacks below only log.
		 */
		@Override
		public void onCancelPurchase() {
			BillingLog.verbose("OnCancelPurchase");
		}

		@Override
		public void onFinishPurchase(String coinBalance,
				String itemInfo) {

			BillingLog.call("onFinishPurchase", coinBalance, itemInfo);
		}

		@Override
		public void showDialogWithError(InAppBillingV3DialogCode dialogCode) {
			BillingLog.call("showDialogWithError", dialogCode);
		}

		@Override
		public void onRecoveryDone() {
		}
	}
}
