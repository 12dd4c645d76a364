/*
 * Runs a two-stage list on one ListView. The first fetch shows the purchase options. A tap stores
 * that option's type in settlementType and fetches again, and the second fetch shows the coins for
 * the item under that type. The coins field is null during the first stage, so the click listener
 * either picks an option or, once coins are loaded, opens the payment screen that
 * getPaymentActivity chooses. Whatever result that screen returns is passed up unchanged as this
 * screen's result.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.ExtendedAsyncTask;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.CoinListResponse;
import com.norratro.webapi.PurchaseOptionsResponse;
import com.norratro.webapi.WebApiImpl;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Charges coins to buy an item: lists the purchase options, then the coins of the chosen option,
 * then starts the payment screen of the option for the chosen coin and passes its result on.
 * <p>
 * Extras: accessToken, itemCode, itemCoinQuantity and itemId (optional).
 */
public class ChargeCoinActivity extends PurchaseActivityBase {

	/** Settlement type of in-app billing (Google Play, or Amazon on Amazon services). */
	static final String SETTLEMENT_TYPE_IN_APP = "8";

	private ListView listView;
	/**
	 * Options from the first stage. The list rows are their names in the same order, so a row
	 * position indexes this array directly.
	 */
	private JSONArray options;
	/**
	 * Null until the coin list arrives. onItemClick uses that null to tell an option tap from a
	 * coin tap, so it must stay null during the first stage.
	 */
	private JSONArray coins;
	/**
	 * Null until an option is tapped. ListTask reads it to choose between the options request and
	 * the coin list request, and startPayment passes it on.
	 */
	private String settlementType;

	/**
	 * The payment screen of a settlement type: in-app billing runs on Amazon for the Amazon
	 * services (3, 11 and 12) and on Google Play otherwise; every other type is paid on the web.
	 */
	static Class<?> getPaymentActivity(String settlementType) {
		// For example, type "8" on a service whose id is one of the three Amazon ids gives
		// AmazonPurchaseActivity. Type "8" anywhere else gives InAppBillingV3Activity. Any other
		// type, including null, gives WebPurchaseActivity, because the equals call is made on the
		// constant.
		if (SETTLEMENT_TYPE_IN_APP.equals(settlementType)) {
			int serviceId = GgeeSdk.getInstance().getServiceId();
			if (serviceId == GgeeSdk.SERVICE_ID_AMAZON || serviceId == GgeeSdk.SERVICE_ID_JAPAN_AMAZON
					|| serviceId == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
				return AmazonPurchaseActivity.class;
			}
			return InAppBillingV3Activity.class;
		}
		return WebPurchaseActivity.class;
	}

	@Override
	public String getPath() {
		return "purchase/chargeCoin";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setUpScreen has already finished the screen when it returns false, so none of the view
		// setup below may run.
		if (!setUpScreen(savedInstanceState, "ggee_purchase_purchase_options")) {
			return;
		}
		listView = (ListView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_list_view"));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (coins == null) {
					// The tapped position indexes options because the adapter rows were built from
					// options in the same order.
					settlementType = options.optJSONObject(position).optString("type");
					// settlementType is now set, so this second task requests the coin list
					// instead of the options.
					new ListTask().executeEX(new Void[0]);
				} else {
					startPayment(coins.optJSONObject(position));
				}
			}
		});

		// First fetch. settlementType is still null here, so this loads the purchase options.
		new ListTask().executeEX(new Void[0]);
	}

	/**
	 * Builds the payment screen's extras from the chosen coin and this screen's own extras.
	 * isChaegeCoinOnly false marks an item purchase rather than a charge alone, and a coin without
	 * coinId sends -1.
	 */
	private void startPayment(JSONObject coin) {
		RuntimeLog.d("startPayment() settlementType:" + settlementType + " coin:" + coin);
		Intent intent = new Intent(this, getPaymentActivity(settlementType));
		intent.putExtra("accessToken", getAccessToken());
		intent.putExtra("serviceId", getServiceId());
		intent.putExtra("appId", ServiceManager.getInstance().getAppId());
		intent.putExtra("coinId", coin.optInt("coinId", -1));
		intent.putExtra("settlementType", settlementType);
		intent.putExtra("itemCode", getIntent().getStringExtra("itemCode"));
		intent.putExtra("isChaegeCoinOnly", false);
		intent.putExtra("itemCoinQuantity", getIntent().getStringExtra("itemCoinQuantity"));
		intent.putExtra("coinQuantity", coin.optString("quantity"));
		// itemId is optional, so a caller that gave none passes -1 on.
		intent.putExtra("itemId", getIntent().getIntExtra("itemId", -1));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result, including a cancel, ends this screen with the same code and data. The
		// request code is not checked.
		finishWithResult(resultCode, data);
	}

	/**
	 * Fetches the purchase options, or the coins once an option is chosen.
	 */
	private class ListTask extends ExtendedAsyncTask {

		@Override
		protected Object doInBackground(Object[] args) {
			// settlementType is only written on the UI thread before a task starts, so it is null
			// only during the first fetch.
			if (settlementType == null) {
				return WebApiImpl.getPurchaseOptions(getApplicationContext(), getAccessToken());
			}
			return WebApiImpl.getCoinList(getApplicationContext(), getAccessToken(),
					getIntent().getStringExtra("itemCode"), settlementType);
		}

		@Override
		protected void onPostExecute(Object object) {
			// The screen may have finished while the request ran; the result is then dropped.
			if (isAborted()) {
				return;
			}
			WebApiImpl.JsonResult result = (WebApiImpl.JsonResult) object;
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK != result.getResultCode()) {
				showWebApiError(result);
				return;
			}
			ArrayList<String> rows = new ArrayList<String>();
			if (settlementType == null) {
				options = ((PurchaseOptionsResponse) result.getJsonResponse()).getOptions();
				for (int i = 0; i < options.length(); i++) {
					rows.add(options.optJSONObject(i).optString("name"));
				}
			} else {
				coins = ((CoinListResponse) result.getJsonResponse()).getCoins();
				for (int i = 0; i < coins.length(); i++) {
					JSONObject coin = coins.optJSONObject(i);
					// Each coin row fills the charge message resource with that coin's quantity
					// and price strings.
					rows.add(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_charge_message_01"),
							coin.optString("quantity"), coin.optString("price")));
				}
			}
			// Setting a new adapter replaces the option rows with coin rows on the same ListView,
			// which keeps row positions in step with coins.
			listView.setAdapter(new ArrayAdapter<String>(ChargeCoinActivity.this,
					GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_charge_list_item"),
					GgeeSdk.getInstance().getResourceId("R.id.ggee_button_coin_quantity"), rows));
		}
	}
}
