/*
 * The item list is fetched first and the balance second; a failure in either shows that request's
 * error dialog, and nothing is listed. items and the icon paths are built together in one loop, so
 * the adapter's row positions index items. A cancel from the item screen keeps the list open, and
 * any other result ends the list with the same code and data.
 */
package com.norratro.purchase;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.utils.android.ExtendedAsyncTask;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.webapi.BalanceResponse;
import com.norratro.webapi.ItemListResponse;
import com.norratro.webapi.PurchaseItem;
import com.norratro.webapi.WebApiImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the items of the store with the coin balance. Choosing an item opens ItemInfoActivity,
 * whose result becomes the result of this screen.
 * <p>
 * Extras: accessToken, iconDir (item icons are iconDir + itemCode + ".png"), itemList (optional,
 * comma-separated item codes to show).
 */
public class ItemListActivity extends PurchaseActivityBase {

	/** Purchase screens use the dialog theme when set. */
	public static boolean sUseDialogStyle = false;

	private ListView listView;
	private TextView balanceView;
	/**
	 * Null until ItemListTask succeeds. The click listener is only reachable once the adapter
	 * exists, and the adapter is set after this list is built.
	 */
	private ArrayList<PurchaseItem> items;

	@Override
	public String getPath() {
		return "purchase/itemList";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!setUpScreen(savedInstanceState, "ggee_purchase_item_list")) {
			return;
		}
		listView = (ListView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_list_view"));
		balanceView = (TextView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_balance"));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openItem(items.get(position));
			}
		});

		new ItemListTask().executeEX(new Void[0]);
	}

	private void openItem(PurchaseItem item) {
		RuntimeLog.d("openItem() itemCode:" + item.getItemCode());
		Intent intent = new Intent(this, ItemInfoActivity.class);
		intent.putExtra("accessToken", getAccessToken());
		intent.putExtra("itemCode", item.getItemCode());
		// iconDir is passed on with the item code and token; ItemInfoActivity's own code does not
		// read it.
		intent.putExtra("iconDir", getIntent().getStringExtra("iconDir"));
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Back from the item returns to the list.
		if (RESULT_CANCELED != resultCode) {
			// A non-cancel result from ItemInfoActivity is passed up unchanged.
			finishWithResult(resultCode, data);
		}
	}

	/**
	 * Fetches the items and the balance.
	 */
	private class ItemListTask extends ExtendedAsyncTask {
		/**
		 * Filled on the worker thread and shown only when both requests succeeded.
		 */
		private String balance;

		@Override
		protected Object doInBackground(Object[] args) {
			WebApiImpl.JsonResult result = WebApiImpl.getItemList(getApplicationContext(), getAccessToken());
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK != result.getResultCode()) {
				return result;
			}
			// The balance request runs only after the list succeeded; its failure result replaces
			// the list result so that its error is the one shown.
			WebApiImpl.JsonResult balanceResult = WebApiImpl.getUserCoinBalance(getApplicationContext(), getAccessToken());
			if (WebApiImpl.WebApiImplResultCode.RESULT_OK != balanceResult.getResultCode()) {
				return balanceResult;
			}
			balance = ((BalanceResponse) balanceResult.getJsonResponse()).getBalance();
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
			String itemList = getIntent().getStringExtra("itemList");
			// For example, itemList "a,b" gives codes [a, b] and keeps only those items, while no
			// itemList keeps every item. Codes are compared exactly as split, so a space after a
			// comma stays part of the code.
			List<String> codes = (itemList == null) ? null : Arrays.asList(itemList.split(","));
			String iconDir = getIntent().getStringExtra("iconDir");
			items = new ArrayList<PurchaseItem>();
			ArrayList<String> icons = new ArrayList<String>();
			for (PurchaseItem item : ((ItemListResponse) result.getJsonResponse()).getItems()) {
				if (codes == null || codes.contains(item.getItemCode())) {
					items.add(item);
					// For example, iconDir "icons/" and item code "a" give "icons/a.png". With no
					// iconDir, every icon path is the empty string, which keeps icons in step with
					// items.
					icons.add(iconDir == null ? "" : iconDir + item.getItemCode() + ".png");
				}
			}
			balanceView.setText(getString(GgeeSdk.getInstance().getResourceId("R.string.ggee_balance"), balance));
			listView.setAdapter(new CoinItemAdapter(ItemListActivity.this, items, icons));
		}
	}
}
