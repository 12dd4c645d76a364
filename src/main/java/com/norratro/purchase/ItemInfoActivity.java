/*
 * Loads one item and the user's coin balance. Buy is enabled only after both requests succeed, so
 * item and balance are always set before buy reads them. buy compares the parsed price with the
 * parsed balance. With enough coins, BuyTask gets a payment id, saves it, completes the purchase
 * and re-reads the balance. With too few, the item goes to ChargeCoinActivity. Each loaded item
 * name is also stored by item code in a static map that getItemName reads.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.ExtendedAsyncTask;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.ItemInfoResponse;
import com.norratro.webapi.ItemPaymentIdResponse;
import com.norratro.webapi.PurchaseItem;
import com.norratro.webapi.WebApiImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows one item with the coin balance. Buy pays the item with coins when the balance is enough
 * (getPaymentId, then itemPurchaseComplete); otherwise ChargeCoinActivity charges coins and buys
 * it, and its result becomes the result of this screen.
 * <p>
 * Extras: accessToken, itemCode.
 */
public class ItemInfoActivity extends PurchaseActivityBase {

	/** Names of the items shown so far, by item code, for tracking. */
	private static final Map<String, String> sItemNames = new HashMap<String, String>();

	/**
	 * Taken from the intent in onCreate and used by both tasks and by the charge path.
	 */
	private String itemCode;
	/**
	 * Set by ItemInfoTask on its worker thread before onPostExecute and buy read it.
	 */
	private PurchaseItem item;
	private String balance;

	/**
	 * Returns null for an item code whose info screen never finished loading. Entries are only
	 * added or replaced here.
	 */
	public static String getItemName(String itemCode) {
		return sItemNames.get(itemCode);
	}

	@Override
	public String getPath() {
		return "purchase/itemInfo";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!setUpScreen(savedInstanceState, "ggee_purchase_item_info")) {
			return;
		}
		itemCode = getIntent().getStringExtra("itemCode");
		findView("R.id.ggee_button_buy").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buy();
			}
		});
		findView("R.id.ggee_button_return").setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(RESULT_CANCELED);
			}
		});
		// Buy stays disabled until ItemInfoTask has filled item and balance, because buy
		// dereferences item.
		findView("R.id.ggee_button_buy").setEnabled(false);

		new ItemInfoTask().executeEX(new Void[0]);
	}

	private View findView(String name) {
		return findViewById(GgeeSdk.getInstance().getResourceId(name));
	}

	private void buy() {
		// For example, if the price parses to 300 and the balance to 250, then 250 < 300 and the
		// item goes to ChargeCoinActivity; a balance of 300 or more runs BuyTask instead.
		final int price = CoinNotifier.parseCoinValue(item.getCoinPrice());
		final int coins = CoinNotifier.parseCoinValue(balance);
		RuntimeLog.d("buy() price:" + price + " balance:" + coins);
		// Disabled again so that a second tap cannot start another purchase while this one runs.
		findView("R.id.ggee_button_buy").setEnabled(false);
		if (coins >= price) {
			new BuyTask().executeEX(new Void[0]);
		} else {
			Intent intent = new Intent(this, ChargeCoinActivity.class);
			intent.putExtra("accessToken", getAccessToken());
			intent.putExtra("itemCode", itemCode);
			// The price string is passed unparsed as itemCoinQuantity.
			intent.putExtra("itemCoinQuantity", item.getCoinPrice());
			intent.putExtra("itemId", item.getItemId());
			startActivityForResult(intent, 1);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever ChargeCoinActivity returns, including a cancel, also ends this screen with the
		// same code and data.
		finishWithResult(resultCode, data);
	}

	/**
	 * Fetches the item and the balance.
	 */
	private class ItemInfoTask extends ExtendedAsyncTask {

		@Override
		protected Object doInBackground(Object[] args) {
			WebApiImpl.JsonResult result = WebApiImpl.getItemInfo(getApplicationContext(), getAccessToken(), itemCode);
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK != result.getResultCode()) {
				return result;
			}
			item = ((ItemInfoResponse) result.getJsonResponse()).getItem();
			// The balance is requested only after the item request succeeded. If it then fails,
			// its result is returned and its error dialog shows, even though item is already set.
			result = WebApiImpl.getUserCoinBalance(getApplicationContext(), getAccessToken());
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
				balance = ((BalanceResponse) result.getJsonResponse()).getBalance();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object object) {
			if (isAborted()) {
				return;
			}
			WebApiImpl.JsonResult result = (WebApiImpl.JsonResult) object;
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK != result.getResultCode()) {
				showWebApiError(result);
				return;
			}
			// The name is stored only after both requests succeeded.
			sItemNames.put(itemCode, item.getName());
			((TextView) findView("R.id.ggee_item_name")).setText(item.getName());
			((TextView) findView("R.id.ggee_item_detail")).setText(item.getDetail());
			((TextView) findView("R.id.ggee_item_coin_quantity")).setText(
					getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_item_price"), item.getCoinPrice()));
			((TextView) findView("R.id.ggee_balance")).setText(
					getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance"), balance));
			findView("R.id.ggee_button_buy").setEnabled(true);
		}
	}

	/**
	 * Pays the item with coins.
	 */
	private class BuyTask extends ExtendedAsyncTask {
		/**
		 * Set in doInBackground and read in onPostExecute for the result extras.
		 */
		private String paymentId;
		/**
		 * True only when completeItemPurchase succeeded. onPostExecute relies on it instead of the
		 * result code, because the returned result may come from the later balance request.
		 */
		private boolean completed = false;

		@Override
		protected Object doInBackground(Object[] args) {
			WebApiImpl.JsonResult result = WebApiImpl.getItemPaymentId(getApplicationContext(), getAccessToken(), itemCode);
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK != result.getResultCode()) {
				return result;
			}
			paymentId = ((ItemPaymentIdResponse) result.getJsonResponse()).getPaymentId();
			// The id is saved before the completion request, so it can still be read through
			// PurchaseMain.getSavedPaymentId if completion fails.
			setPurchaseId(paymentId);
			savePurchaseState();
			result = WebApiImpl.completeItemPurchase(getApplicationContext(), getAccessToken(), itemCode, paymentId);
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
				completed = true;
				TrackingUtil.trackPurchaseItem(item.getName(), itemCode,
						Math.max(0, CoinNotifier.parseCoinValue(item.getCoinPrice())), item.getItemId(), paymentId);
				result = WebApiImpl.getUserCoinBalance(getApplicationContext(), getAccessToken());
			}
			return result;
		}

		@Override
		protected void onPostExecute(Object object) {
			if (isAborted()) {
				return;
			}
			WebApiImpl.JsonResult result = (WebApiImpl.JsonResult) object;
			if (!completed) {
				showWebApiError(result);
				return;
			}
			// The item is paid once completed; a failed balance request only leaves the balance out.
			Intent intent = new Intent();
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
				intent.putExtra("coinBalance", ((BalanceResponse) result.getJsonResponse()).getBalance());
			}
			// paymentId is always set here, because completed can only be true after the payment
			// id request succeeded.
			finishPurchase(intent, paymentId);
		}
	}
}
