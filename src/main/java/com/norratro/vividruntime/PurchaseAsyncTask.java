/*
 * Runs one purchase query against a Purchase object on a background thread, then hands the answer
 * to a listener on the UI thread. The request constant given at construction selects the query.
 * The params passed to execute must match it: the Purchase first, then a payment id, or a history
 * date and an Integer type. An optional dialog is shown before the work and dismissed before the
 * listener is called.
 */
package com.norratro.vividruntime;

import android.app.AlertDialog;

import com.norratro.GgeeSdk;
import com.norratro.Purchase;

public class PurchaseAsyncTask extends WrapperAsyncTask<Object, Void, Integer> {

	private AlertDialog mDialog = null;
	
	public static final int REQUEST_IS_PURCHASE = 1;
	public static final int REQUEST_IS_PURCHASE_PAYMENT_ID = 2;
	public static final int REQUEST_GET_HISTORY = 3;
	
	private OnCompleteListener mListener;
	private String mResultStr;
	private int mRequest;
	/**
	 * The query does not use this value; it is passed unchanged to onComplete so the caller can
	 * route the result.
	 */
	private int mResponse;
	
	public interface OnCompleteListener {
		public void onComplete(PurchaseAsyncTask task, int request, int response, int returnValue, String strValue);
	}

	public PurchaseAsyncTask(OnCompleteListener listener, int request, int response) {
		mListener = listener;
		mRequest = request;
		mResponse = response;
	}
	
	public PurchaseAsyncTask setDialog(AlertDialog dialog) {
		mDialog = dialog;
		return this;
	}
	
	@Override 
    protected void onPreExecute() { 
		super.onPreExecute();
		if (mDialog != null) {
			mDialog.show();
		}
	}
	
	@Override
	protected Integer doInBackground(Object... params) {
		int result = 0;
		try {
			// Reset first, so requests other than the history query report an empty string rather
			// than null.
			mResultStr = "";
			// A request value matching no case skips the switch and returns 0 with an empty
			// string.
			switch (mRequest) {
			case REQUEST_IS_PURCHASE:
					{
						Purchase p = (Purchase) params[0];
						result = p.queryIsPurchasedItemCode() ? 1 : 0;
					}
					break;
				case REQUEST_IS_PURCHASE_PAYMENT_ID :
					{
						Purchase p = (Purchase) params[0];
						String payment = (String) params[1];
						result = p.queryIsPurchasedPaymentId(payment) ? 1 : 0;
					}
					break;
				case REQUEST_GET_HISTORY :
					{
						Purchase p = (Purchase) params[0];
						String historyDate = (String) params[1];
						int type = (Integer) params[2];
						mResultStr = p.queryHistoryString(historyDate, type);
					}
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// RESULT_ERROR_UNKNOWN marks any failure, including a bad cast of params, so it can be
			// told apart from the 0/1 answers.
			result = GgeeSdk.RESULT_ERROR_UNKNOWN;
		}
		return result;
	}
	
	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		if (mDialog != null) {
			if (mDialog.isShowing() == true) {
				mDialog.dismiss();
			}
		}
		
		// The listener is always called, after the dialog is dismissed, and gets 1 or 0,
		// RESULT_ERROR_UNKNOWN, or 0 plus the history string.
		mListener.onComplete(this, mRequest, mResponse, result.intValue(), mResultStr);
	}

}
