/*
 * Runs a web payment page in a WebView and turns its outcome into the activity result. onCreate
 * checks the network and the intent extras, then loadPurchasePage POSTs the purchase parameters to
 * the top page, which reports back through JsObj. On success, a coin-only charge finishes at once.
 * An item purchase instead starts PurchaseTask, which gets a payment id, completes the purchase
 * and reads the coin balance in the background; handlePurchaseResult then finishes or shows an
 * error dialog. The fields pageLoaded, purchaseSucceeded, backKeyDown and postProcessTask are
 * shared by the WebView client, the JavaScript bridge and the back-key handling.
 */
package com.norratro.purchase;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.ExtendedAsyncTask;
import com.norratro.utils.BaseWebViewClient;
import com.norratro.utils.noProguardInterface;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.utils.service.UniqueIdUtil;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.utils.service.DeviceTokenProvider;
import com.norratro.webapi.WebApiImpl;
import com.norratro.webapi.ItemPaymentIdResponse;
import com.norratro.webapi.BalanceResponse;

import org.json.JSONException;

/**
 * WebViewによる決済ページを提供するActivityです。
 * 
 */
public class WebPurchaseActivity extends PurchaseActivityBase {
	
	/**
	 * 決済トップページのURL
	 */
	private static final String PURCHASE_TOP_URL = ServiceUrls.getStoreRoot() + "game/1.0.0/view/coin/purchaseTop.html";
	
	/** 
	 * ハンドラ
	 */
	private Handler handler = new Handler();
	
	/** 
	 * コインID 
	 */
	private int coinId;
	
	/** 
	 * 決済種別 
	 */
	private String settlementType;
	
	/** 
	 * ゲームアイテム商品ID
	 */
	private String itemCode;
	
	/** 
	 * WebView 
	 */
	private WebView webView;
	
	/** 
	 * ページ読み込み完了判定
	 */
	private boolean pageLoaded = false;
	
	/** 
	 * 購入後処理タスク
	 */
	private PurchaseTask postProcessTask;
	
	/**
	 * 購入完了判定
	 */
	private boolean purchaseSucceeded = false;
	
	/**
	 * BackKeyを押したフラグ
	 */
	private boolean backKeyDown = false;
	
	/**
	 * コインチャージのみ判定
	 */
	private boolean chargeCoinOnly = false;
	
	/** 
	 * ゲームアイテム購入時のコイン数
	 */
	private String itemCoinQuantity;
	
	/** 
	 * ゲームアイテム購入時のコイン残高
	 */
	private String coinQuantity;
	
	/**
	 * 購入アイテムID
	 */
	private int itemId;
	
	
	
	// ====================================================================
	//  public methods
	// ====================================================================
	
	/**
	 * レイアウトファイルを反映し、決済ページを表示します。
	 * 
	 * @see	android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// initialize comes from the base class; when it fails the activity finishes before any
		// view is set.
		if (!initialize(savedInstanceState) ) {
			RuntimeLog.d("onCreate() FATAL ERROR OCCURRED! -> finish()");
			this.finish();
			return;
		}
		
		// getCallingActivity is non-null only for a start-for-result. A ChargeCoinActivity caller
		// marks the start as not direct and any other caller marks it direct. With no caller the
		// base class value is left unchanged.
		final ComponentName callingActivity = this.getCallingActivity();
		if (callingActivity != null) {
			this.setDirectStarted(!ChargeCoinActivity.class.getName().equals(callingActivity.getClassName()));
		}
		RuntimeLog.d("onCreate() isDirectStarted():" + this.isDirectStarted() );
		
		//直接起動された場合の例外処理が必要な変数のリセット
		if (this.isDirectStarted()) {
			PurchaseErrorCode.resetErrorCode();
		}
		
		//Viewの生成
		this.setContentView(GgeeSdk.getInstance().getResourceId("R.layout.ggee_purchase_web"));
		
		//接続チェック
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a network the error code is recorded and dialog 1001 is shown. onCreate returns
		// without loading the page, and that dialog comes from super.onCreateDialog.
		if ( NetworkUtil.isNetworkAvailable(connectivityManager) == false ){
			PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlement(PurchaseErrorCode.PurchaseSettlementErrorDetail.NETWORK_CONNECTION) );
			this.showDialog(1001);
			return;
		}
		
		//Intentからデータを抽出
		if( !this.extractIntentData(this.getIntent())) {
			PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeInternal(PurchaseErrorCode.PurchaseInternalErrorDetail.EXTRA_INVALD) );
			this.finishWithResult(RESULT_ERROR);
		}
		else {
			this.loadPurchasePage();
		}
		
	}
	  
	/**
	 * 戻るキーの押下を検出するために使用しています。
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final boolean isHandled;
		// Back is consumed on both down and up. A press counts only when its first, non-repeated
		// down was seen, so a held key or an up without a down does nothing.
		if ( KeyEvent.KEYCODE_BACK == event.getKeyCode() ) {
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
				this.backKeyDown = true;
			} else if (KeyEvent.ACTION_UP == event.getAction() && true == this.backKeyDown) {
				this.backKeyDown = false;
				// The exit dialog is offered once a page has finished loading, or once a
				// post-process task exists and is not running. Because && binds tighter than ||,
				// pageLoaded alone is enough.
				if ( (this.pageLoaded) 
						|| (this.postProcessTask != null) && (AsyncTask.Status.RUNNING != this.postProcessTask.getStatus()) ) {
					showDialog(0);
				}
			}
			isHandled = true;
		} else {
			isHandled = super.dispatchKeyEvent(event);
		}
		
		return isHandled;
	}
	
	/**
	 * ダイアログを生成します。
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		//中断時はダイアログを生成しない
		if (this.isAborted()) {
			return null;
		}
		
		// Ids other than 0 keep whatever dialog the base class builds.
		Dialog dialog = super.onCreateDialog(id);
		
		switch (id) {
		case 0:
			//終了確認ダイアログ
			final AlertDialog.Builder finishDialogBuilder = new AlertDialog.Builder(this);
			finishDialogBuilder.setMessage( GgeeSdk.getInstance().getResourceId("R.string.ggee_billing_finish_message") );
			finishDialogBuilder.setCancelable(false);
			finishDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					
					final boolean isHandled;
					// Camera and search keys are swallowed while the exit confirmation is up;
					// setCancelable(false) already stops back from dismissing it.
					switch (keyCode) {
					case KeyEvent.KEYCODE_CAMERA:
					case KeyEvent.KEYCODE_SEARCH:
						isHandled = true;
						break;
					default:
						isHandled = false;
						break;
					}
					return isHandled;
				}
			});
			finishDialogBuilder.setPositiveButton(getString( GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_Yes") ), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					WebPurchaseActivity.this.finish();
				}
			});
			
			// The null listener makes No simply dismiss the dialog.
			finishDialogBuilder.setNegativeButton(getString( GgeeSdk.getInstance().getResourceId("R.string.ggee_Main_No") ), null);
			
			dialog = finishDialogBuilder.create();
			break;
		}
	
		return dialog;
	}

	@Override
	public String getScreenName() {
		return "purchase/web";
	}
	
	// ====================================================================
	//  private methods
	// ====================================================================
	/**
	 * インテントからコインID、決済種別、ゲームアイテム商品ID、コインチャージのみのフラグ、ゲームアイテム購入時のコイン数、ゲームアイテム購入時のコイン残高、購入アイテムID を取得します。
	 * 
	 * @param intent インテント
	 * @return true:データ抽出成功 false:データ抽出失敗
	 */
	private boolean extractIntentData( Intent intent ) {
		
		//直接起動されたかにより、固有のIntent/Activity設定
		if (this.isDirectStarted()) {
			this.setAccessToken(intent.getStringExtra("accessToken"));
			// A direct start must carry its own access token and service id. An empty token or a
			// serviceId of -1 rejects the intent.
			this.setServiceId(intent.getIntExtra("serviceId", -1));
			
			//インテントデータの不正チェック
			if( getAccessToken() == null || getAccessToken().length() == 0 
				|| -1 == this.getServiceId() ) {
				RuntimeLog.e("extractData() Some extracted data is empty.");
				return false;
			}
		}
		
		this.coinId = intent.getIntExtra("coinId", -1);
		this.settlementType = intent.getStringExtra("settlementType");
		this.itemCode = intent.getStringExtra("itemCode");
		// The extra key is spelled isChaegeCoinOnly, and senders must use that exact key; any
		// other spelling leaves the flag false.
		this.chargeCoinOnly = intent.getBooleanExtra("isChaegeCoinOnly", false);
		this.itemCoinQuantity = intent.getStringExtra("itemCoinQuantity");
		this.coinQuantity = intent.getStringExtra("coinQuantity");
		this.itemId = intent.getIntExtra("itemId", -1);
		
		RuntimeLog.d("extractData() mCoinId:" + this.coinId
				+ " mSettlementType:" + this.settlementType
				+ " mItemCode:" + this.itemCode
				+ " mIsChargeCoinOnly:" + this.chargeCoinOnly
				+ " mItemCoinQuantity:" + this.itemCoinQuantity
				+ " mCoinQuantity:" + this.coinQuantity
				+ " mItemId:" + this.itemId);
		
		//インテントデータの不正チェック
		if( -1 == this.coinId || this.settlementType == null || this.settlementType.length() == 0
			|| ( !this.chargeCoinOnly && (this.itemCode == null || this.itemCode.length() == 0) ) ) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * WebViewに決済ページを表示します。
	 */
	private void loadPurchasePage() {
		
		// The first two characters of the locale string, e.g. "ja" from "ja_JP".
		final String lang = this.getResources().getConfiguration().locale.toString().substring(0, 2);	//言語
		final TelephonyManager tMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Only the first six characters of the IMSI are sent.
		final String hni = UniqueIdUtil.getIMSI(tMgr).substring(0, 6);	//Home Network Identity
		String ctn = tMgr.getLine1Number();	//電話番号
		if (ctn == null) ctn = "";
		
		String postData = "accessToken=" + getAccessToken();
		postData += "&lang=" + lang;
		postData += "&hni=" + hni; 
		postData += "&serviceId=" + this.getServiceId();
		postData += "&coinProductId=" + this.coinId;
		postData += "&payment=" + this.settlementType;
		// The phone number is sent only for settlement type "4"; other types omit ctn entirely.
		if ("4".equals(settlementType)) {
			postData += "&ctn=" + ctn;
		}
		this.webView = (WebView) findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_web_view"));
		this.webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach JsObj under the name vividruntime.
		this.webView.addJavascriptInterface(new JsObj(), "vividruntime");
		this.webView.setWebViewClient(new PurchaseWebViewClient());
		this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		
		RuntimeLog.d("REQUEST_URL=" + PURCHASE_TOP_URL);
		// アクセストークンと電話番号はログに出さない
		RuntimeLog.d("postData=" + postData.replaceAll("(accessToken|ctn)=[^&]*", "$1=***"));
		// The joined parameters become the POST body, encoded by getBytes with the platform
		// default charset.
		this.webView.postUrl(PURCHASE_TOP_URL, postData.getBytes());
	}
	
	/**
	 * 決済ページのJavaScriptから呼び出されるオブジェクト
	 */
	class JsObj implements noProguardInterface {
		@JavascriptInterface
		public void result( String result ) {	 
			RuntimeLog.d("JsObj:result()=" + result);
			if ("1".equals(result)) {
				//購入成功
				WebPurchaseActivity.this.purchaseSucceeded = true;
				RuntimeLog.d("mIsPurchaseSucceeded=" + WebPurchaseActivity.this.purchaseSucceeded);
				
				//通知処理
				CoinNotifier.showChargeSuccessNotification( WebPurchaseActivity.this.getApplicationContext() );
				
				// A coin-only charge finishes at once with an empty intent and an empty purchase
				// id; item purchases go on to PurchaseTask.
				if ( WebPurchaseActivity.this.chargeCoinOnly ){
					final Intent intent = new Intent();
					WebPurchaseActivity.this.finishPurchase( intent, "" );
					return;
				}
				else {
					// The bridge call arrives off the UI thread, so the task is created and
					// started through the main-thread handler. The extra Thread only does the
					// posting.
					new Thread( new Runnable(){
						@Override
						public void run() {
							WebPurchaseActivity.this.handler.post( new Runnable(){
								@Override
								public void run() {
									WebPurchaseActivity.this.postProcessTask = new PurchaseTask();
									WebPurchaseActivity.this.postProcessTask.executeEX(new Void[0]);
								}
							});
						}
					}).start();
				}
			} else if ("2".equals(result)) {
				WebPurchaseActivity.this.purchaseSucceeded = false;
				RuntimeLog.d("mIsPurchaseSucceeded=" + WebPurchaseActivity.this.purchaseSucceeded);
				WebPurchaseActivity.this.finish();
			}  else {
				//購入失敗
				WebPurchaseActivity.this.purchaseSucceeded = true;
				RuntimeLog.d("JsObj:result other");
				PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlement(PurchaseErrorCode.PurchaseSettlementErrorDetail.FAILED) );
				// JavaScriptからの呼び出しはUIスレッド外なので、ダイアログはハンドラで表示する
				WebPurchaseActivity.this.handler.post( new Runnable(){
					@Override
					public void run() {
						WebPurchaseActivity.this.showDialog(1206);
					}
				});
			}
		}
		
		@JavascriptInterface
		public void close() {
			RuntimeLog.d("JsObj:close()");
			// Finishes only when no success was recorded, so after a success the activity stays
			// open for PurchaseTask or finishPurchase to end it.
			if(!WebPurchaseActivity.this.purchaseSucceeded){
				WebPurchaseActivity.this.finish();
			}
		}

		@JavascriptInterface
		public String getDeviceTokenForPayPal(){
			RuntimeLog.d("JsObj:getDeviceTokenForPayPal()");
			String token = "";
			try{
				// Returns an empty string when PayPal is not in use or the provider throws.
				if(ServiceManager.getInstance().isPaypal())
				{
					final DeviceTokenProvider deviceTokenProvider = new DeviceTokenProvider();
					token = deviceTokenProvider.getDeviceToken( handler,
							WebPurchaseActivity.this.getApplicationContext(),
							WebPurchaseActivity.this.getString( GgeeSdk.getInstance().getResourceId("R.string.ggee_main_wait_message")) );
				}
			}catch(Exception e){
				RuntimeLog.d("getDeviceTokenForPayPal error:" + e.toString());
			}
			return token;
		}

	}
	
	private class PurchaseWebViewClient  extends BaseWebViewClient {
		
		/**
		 * Starts true and is only ever set false by onReceivedError, so after one error every
		 * later page finish in this client reports a network error.
		 */
		boolean pageLoadOk = true;
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			WebPurchaseActivity.this.pageLoaded = false;
		}
		
		@Override
        public void onPageFinished(WebView view, String url) {
        	RuntimeLog.d("MyWebViewClient:onPageFinished():url=" + url );
			if (this.pageLoadOk) {
				// While a post-process task exists, the WebView stays hidden behind the progress
				// area that onPreExecute showed.
				if(WebPurchaseActivity.this.postProcessTask == null){
					WebPurchaseActivity.this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.GONE);
					view.setVisibility(View.VISIBLE);
					view.requestFocus(View.FOCUS_DOWN);
				}
			} else {
				PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeInternal(PurchaseErrorCode.PurchaseInternalErrorDetail.NETWORK_COMMUNICATION) );
				WebPurchaseActivity.this.showDialog(1000);
			}
			// Set even on the error path, which enables the back-key exit dialog.
			WebPurchaseActivity.this.pageLoaded = true;
        }
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			this.pageLoadOk = false;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			RuntimeLog.d("shouldOverrideUrlLoading:" + url);
			boolean ret = false;
			// Links with other schemes, such as tel:, go to an ACTION_VIEW activity and are never
			// loaded in the WebView. If no activity handles them, the exception is ignored but the
			// load is still blocked.
			if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://")) {
				try {
					final Intent intent = new Intent( Intent.ACTION_VIEW , Uri.parse( url ));
					WebPurchaseActivity.this.startActivity(intent);
				} catch (Exception ex) {
					//何もしない
				}
				ret = true;
			} else {
				ret = super.shouldOverrideUrlLoading(view, url);
			}
			return ret;
		}
	}
	
	/**
	 * 購入後処理
	 * 
	 */
	private class PurchaseTask extends ExtendedAsyncTask {
		/**
		 * 購入処理
		 * 
		 * @see android.os.AsyncTask#doInBackground(Object[])
		 */
		@Override
		protected Object doInBackground(Object[] args) {
			// The cast holds because the task is started with an empty Void array.
			return runPurchaseFlow((Void[])args);
		}
		
		/* (非 Javadoc)
		 * onPostExecuteの処理を記述します。
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Object result) {
			// Runs on the UI thread; a null result means executePurchase saw an abort.
			handlePurchaseResult( (WebApiImpl.JsonResult) result );
		}
		
		/**
		 * 前処理では進捗アイコンを表示します。
		 */
		@Override
		protected void onPreExecute() {
			WebPurchaseActivity.this.findViewById(GgeeSdk.getInstance().getResourceId("R.id.ggee_progressbar_area")).setVisibility(View.VISIBLE);
			WebPurchaseActivity.this.webView.setVisibility(View.GONE);
		}
		
		// package private
		String coinBalance;
		String purchaseId;
		
		protected WebApiImpl.JsonResult runPurchaseFlow(Void... arg0) {
			return this.executePurchase();
		}
		
		/**
		 * @param result 購入後処理の結果
		 */
		protected void handlePurchaseResult( WebApiImpl.JsonResult result ) {
			//中断時は何もしない
			if ( WebPurchaseActivity.this.isAborted() ) {
				return;
			}
			
			//結果なし
			if (result == null) {
				PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeInternal(PurchaseErrorCode.PurchaseInternalErrorDetail.UNKNOWN_ERROR) );
				WebPurchaseActivity.this.showDialog(1206);
				return;
			}
			
			RuntimeLog.v("PurchasePostProcessTask onPostExecute() result.getResultCode():" + result.getResultCode());
			switch (result.getResultCode()) {
			case RESULT_OK:
				
				//--- コイン数の取得 ---//
				final int coinQuantity = CoinNotifier.parseCoinValue( WebPurchaseActivity.this.coinQuantity ); 
				RuntimeLog.d("PurchasePostProcessTask onPostExecute() coinQuantity:" + coinQuantity);
				TrackingUtil.trackPurchaseCoin("WebPurchase", ( -1 == coinQuantity ? 0 : coinQuantity ), this.purchaseId);
				
				final Intent intent = new Intent();
				// Reaching RESULT_OK means all three web calls succeeded, because executePurchase
				// returns the last call's result. The balance read by the final call goes back to
				// the caller as the coinBalance extra.
				intent.putExtra("coinBalance", this.coinBalance);
				WebPurchaseActivity.this.finishPurchase( intent, this.purchaseId );
				break;
				
			case HTTP_CLIENT_ERROR:
			case HTTP_SERVER_ERROR:
			case HTTP_OTHER_RESPONSE_CODE:
				// Records the request type and HTTP status of whichever call failed, then shows
				// dialog 1000.
				PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlementWebApiHttp(result.getRequestType(), result.getHttpResponseCode()) );
				WebPurchaseActivity.this.showDialog(1000);
				break;

			case JSON_RESULT_ERROR:
				try {
					// If the error code cannot be read from the JSON, a generic web API error is
					// recorded instead. Both paths end in dialog 1206.
					PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlementWebApiJson(result.getRequestType(), result.getJsonResponse().getErrorCode()) );
				} catch ( final JSONException e ) {
					PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlement(PurchaseErrorCode.PurchaseSettlementErrorDetail.GGEE_WEB_API_OTHER_ERROR) );
					WebPurchaseActivity.this.showDialog(1206);
					break;
				}
				WebPurchaseActivity.this.showDialog(1206);
				break;

			case PARAMETER_ERROR:
			case ACCESS_TOKEN_ERROR:
			case JSON_ERROR_OTHERS:
				PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlement(PurchaseErrorCode.PurchaseSettlementErrorDetail.GGEE_WEB_API_OTHER_ERROR) );
				WebPurchaseActivity.this.showDialog(1006);
				break;

			case NETWORK_NOT_CONNECTED:
				PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlement(PurchaseErrorCode.PurchaseSettlementErrorDetail.NETWORK_CONNECTION) );
				WebPurchaseActivity.this.showDialog(1001);
				break;
			
			default:
				PurchaseErrorCode.setErrorCode( PurchaseErrorCode.createErrorCodeSettlement(PurchaseErrorCode.PurchaseSettlementErrorDetail.UNKNOWN_ERROR) );
				WebPurchaseActivity.this.showDialog(1006);
				break;
			}
		}
		
		private WebApiImpl.JsonResult executePurchase() {
			// Each call runs only after the one before returned RESULT_OK. Otherwise that failed
			// result is returned as it is, so getRequestType tells the caller which request
			// failed.
			WebApiImpl.JsonResult result = WebApiImpl.getItemPaymentId( WebPurchaseActivity.this.getApplicationContext(), PurchaseActivityBase.getAccessToken(), WebPurchaseActivity.this.itemCode );
			//レスポンスチェック
			if ( WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode() ) {
				//WebApi成功
				//中断時は結果なし
				if ( WebPurchaseActivity.this.isAborted() ) {
					result = null;
				}
				else {
					final ItemPaymentIdResponse itemPaymentIdResponse = (ItemPaymentIdResponse) result.getJsonResponse();
					this.purchaseId = itemPaymentIdResponse.getPaymentId();
					// The payment id is stored and savePurchaseState is called before the
					// completion request is sent.
					WebPurchaseActivity.this.setPurchaseId( this.purchaseId );
					WebPurchaseActivity.this.savePurchaseState();
					
					result = WebApiImpl.completeItemPurchase( WebPurchaseActivity.this.getApplicationContext(), PurchaseActivityBase.getAccessToken(), WebPurchaseActivity.this.itemCode, this.purchaseId );
					//レスポンスチェック
					if ( WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode() ) {
						
						//--- アイテム購入コイン数の取得 ---//
						final int coinQuantity = CoinNotifier.parseCoinValue(WebPurchaseActivity.this.itemCoinQuantity);
						RuntimeLog.d("coinQuantity() itemCoinQuantity:" + coinQuantity);
						
						// The item coin text is parsed for tracking, e.g. "300 coins" tracks 300;
						// a missing number (-1) is tracked as 0.
						final int purchaseAmount = (( -1 == coinQuantity ) ? 0 : coinQuantity);
						TrackingUtil.trackPurchaseItem(ItemInfoActivity.getItemName(itemCode), itemCode, purchaseAmount, itemId, this.purchaseId);
						
						//中断時は結果なし
						if (WebPurchaseActivity.this.isAborted()) {
							// An abort here discards the result even though the purchase was
							// already completed and tracked.
							result = null;
						}
						else{
							
							// ★コインの残高を取得APIを呼び出す
							result = WebApiImpl.getUserCoinBalance( WebPurchaseActivity.this.getApplicationContext(), PurchaseActivityBase.getAccessToken() );
							// レスポンスチェック
							if (WebApiImpl.WebApiImplResultCode.RESULT_OK == result.getResultCode()) {
								// WebApi成功
								final BalanceResponse balanceResponse = (BalanceResponse)result.getJsonResponse();
								// coinBalance is set only when the balance call succeeds, and that
								// is also the only path that returns RESULT_OK.
								this.coinBalance = balanceResponse.getBalance();
							}
						}
						
					}
				}
			}
			
			return result;
		}
	}
	
}
