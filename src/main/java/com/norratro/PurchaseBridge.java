/*
 * Singleton bridge between the game-facing purchase API and a PurchaseMain engine: init stores the
 * Context and app mode, and setActivity creates or rebinds PurchaseMain, which nearly every other
 * method dereferences. Purchase flows store the Purchase and request code in shared fields, then
 * run a PurchaseTask in the background that hands the outcome to the Purchase's result listener.
 * Activity results come back through onPurchaseActivityResult, which forwards matching codes to
 * PurchaseMain or wakes the web purchase waiter so the stored returnUrl reaches the web listener.
 * Synchronous server queries turn PurchaseMain's integer status codes into exceptions through
 * throwPurchaseError.
 */
package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Xml;

import com.norratro.purchase.CoinNotifier;
import com.norratro.purchase.PurchaseMain;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.AppConfig;
import com.norratro.utils.Base64Decoder;
import com.norratro.utils.Crypto;
import com.norratro.utils.android.ExtendedAsyncTask;
import com.norratro.utils.android.LauncherResolver;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.UtilArgument;
import com.norratro.utils.service.HttpConnection;
import com.norratro.utils.service.SessionCookieUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Only one eagerly created instance exists, and every flow shares its fields, so starting another
 * purchase before a PurchaseTask has read purchase changes which Purchase that task uses.
 */
final class PurchaseBridge {
	/**
	 * Set by init, then replaced by the Activity in setActivity; the AppConfig lookups and
	 * resource access read it.
	 */
	private Context context;
	/**
	 * Passed unchanged to every AppConfig lookup, so it selects which configured values are
	 * returned.
	 */
	private int appMode;
	private static PurchaseBridge instance = new PurchaseBridge();
	
	/**
	 * Last request code handed to PurchaseMain; onPurchaseActivityResult forwards a result to
	 * PurchaseMain only when its code equals this one.
	 */
	private int requestCode;
	private Purchase purchase;
	/**
	 * Filled from the web purchase activity's result and cleared once
	 * PurchaseBaseTask.onPurchaseFinished has passed it to webListener.
	 */
	private String returnUrl;
	private Activity activity;
	/**
	 * Created lazily by setActivity, getSavedPaymentId or clearSavedPaymentId; the other methods
	 * assume it already exists.
	 */
	private PurchaseMain purchaseMain;
	private GgeeGameWebViewOnListener webListener;
	/**
	 * A new waiter is made for each web purchase; WebPurchaseTask sets it back to null after it
	 * wakes.
	 */
	private UtilArgument resultWaiter;
	
	private PurchaseBridge() {}
	
	static PurchaseBridge getInstance() {
		return instance;
	}
	
	public Context getContext(){
		RuntimeLog.d("Context");
		return context;
	}
	
	public Activity getActivity(){
		RuntimeLog.d("getActivity");
		return activity;
	}
	
	/**
	 * Must run before loadAppId, getEnvironment, getResourceId and initAppKey, because they read
	 * context and appMode.
	 */
	public void init(Context context, int appMode){
		this.context = context;
		this.appMode = appMode;
	}

	int getAppMode() {
		return appMode;
	}
	
	/**
	 * For cpType other than 6 and 12, a configured id that parses as an int is returned unchanged.
	 * Any other value, and every value for 6 or 12, is Base64-decoded and decrypted, with the key
	 * being the MD5 digest of a fixed string. Example: "12345" with cpType 1 is returned as is;
	 * the same value with cpType 6 goes through decryption. A failed decryption gives "".
	 */
	String loadAppId(int cpType){
		String tmp = "";
		String ret = "";
		boolean failed = true;
		
		if(cpType != 6 && cpType != 12){
			/* パッチしないパターンはリソース値が数値だったらそのまま返す */
			tmp = AppConfig.getApplicationId(context, appMode);
			ret = tmp;
			try{
				// parseInt serves only as a numeric check here; a NumberFormatException leaves
				// failed true.
				RuntimeLog.d("ret:" + Integer.parseInt(tmp));
				failed = false;
			}
			catch(Exception e){}
		}

		if(failed){
			try{
				tmp = AppConfig.getApplicationId(context, appMode);
				String saltStr = "YOUR_APP_ID_KEY";
				MessageDigest md5 = MessageDigest.getInstance("MD5");
				// MD5 always yields 16 bytes, so the key length is fixed whatever the salt string
				// is.
				byte [] salt = md5.digest(saltStr.getBytes());

				Base64Decoder bd64 = new Base64Decoder();
				byte dec[] = Crypto.decrypt(bd64.finish(tmp), salt);
				ret = new String(dec, "UTF-8");
				
			}
			catch(Exception e){
				RuntimeLog.E("getAppId error", e);
				ret = "";
			}
		}
		
		return ret;
	}
	
	/**
	 * Returns 0 only when the development setting is missing or empty; every other value,
	 * "staging" included, gives 1.
	 */
	int getEnvironment(){
		int ret = 1;
		String env = AppConfig.getDevelopment(context, appMode);
		String staging = "staging";
		if(env == null || env.length() == 0){
			ret = 0;
		}
		else if(env.equals(staging)){
			ret = 1;
		}
		else{
			ret = 1;
		}
		return ret;
	}
	
	/**
	 * Expects a dotted name such as "R.drawable.icon": the text after the last dot is the name
	 * ("icon"), and the text between the first and last dots is the type ("drawable"). With no dot
	 * it logs and returns 0.
	 */
	public int getResourceId(String resId){
		int resIdx = 0;
		int dot1 = resId.indexOf(".");
		int dot2 = resId.lastIndexOf(".");
		
		if(dot1 != -1 && dot2 != -1){
			String tmpName = resId.substring(dot2+1, resId.length());
			String tmpType = resId.substring(dot1+1, dot2);
			resIdx = context.getResources().getIdentifier(tmpName, tmpType, context.getPackageName());
			RuntimeLog.d("ResName: "+ tmpName +" ResType: " + tmpType + " ResIdx: "+ resIdx);
		} else {
			RuntimeLog.e("Get ResourceId Fail");
		}
		return resIdx;
	}
	
	/**
	 * Called again whenever the Activity changes. The first call creates PurchaseMain with the app
	 * id from ServiceManager; later calls only rebind the Activity, so that app id is not set
	 * again.
	 */
	void setActivity(Activity activity){
		RuntimeLog.d("setActivity");
		context = activity;
		this.activity = activity;
		if(purchaseMain == null){
			purchaseMain = new PurchaseMain(context, this.activity, null, null);
			purchaseMain.setAppId(ServiceManager.getInstance().getAppId());
		}
		else{
			purchaseMain.setActivity(activity);
		}
		// Orientation is read on every call, and any value other than portrait, undefined or
		// square included, is reported as landscape.
		int orientation = context.getResources().getConfiguration().orientation;
		String orientStr = "";
		if (Configuration.ORIENTATION_PORTRAIT == orientation) {
			// 縦画面
			orientStr = "portrait";
		} else {
			// 横画面
			orientStr = "landscape";
		}
		PurchaseMain.setOrientation(orientStr);
	}
	
	/**
	 * Returns true only when the code matches the stored requestCode and PurchaseMain exists. The
	 * web purchase code records returnUrl and wakes the waiter but still returns false. If no web
	 * purchase is pending, resultWaiter is null and the resulting exception is caught and logged.
	 */
	boolean onPurchaseActivityResult(int requestCode, int resultCode, Intent data){
		boolean bRet = false;
		
		RuntimeLog.d("extActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
		
		if(requestCode == this.requestCode){
			if(purchaseMain != null){
				purchaseMain.onActivityResult(this.requestCode, resultCode, data);
				bRet = true;
			}
		}
		else if(requestCode == 238949852){
			try{
				if(data != null && data.hasExtra("returnUrl") == true){
					returnUrl = data.getStringExtra("returnUrl");
					RuntimeLog.d("onActivityResult() returnUrl:" + returnUrl);
				}
				// Wakes WebPurchaseTask even when no returnUrl extra came back, so the waiting
				// thread ends on every result with this code.
				resultWaiter.signal(true);
			}
			catch(Exception e){
				RuntimeLog.e("extActivityResult error", e);
			}
		}
		
		return bRet;
	}
	
	/**
	 * Claims request code 65539. With result code 131080 it relaunches the launcher activity in a
	 * new, cleared task and then kills the current process, so the return below is never reached
	 * on that path.
	 */
	boolean onSocialActivityResult(int requestCode, int resultCode, Intent data){
		boolean bRet = false;
		
		RuntimeLog.d("extSocialActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data);
		
		if(requestCode == 65539){
			bRet = true;
			if(resultCode == 131080){
				// 起動Activityを呼び出し直してからプロセスを終了する
				getActivity().finish();
				Intent i = new Intent(Intent.ACTION_MAIN);
				i.setClassName(getContext(), LauncherResolver.getLauncherClassName(getContext()));
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				getContext().startActivity(i);
				
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}
		
		return bRet;
	}
	
	/**
	 * The listener is stored before the task starts, because PurchaseBaseTask.onPurchaseFinished
	 * reads webListener when the task ends.
	 */
	void startSocialWebPurchase(GgeeGameWebViewOnListener listener, String paymentId, String appId, String price){
		webListener = listener;
		
		// The waiter exists before the web purchase activity opens, so a result that arrives before
		// the waiting task runs is kept for it.
		resultWaiter = new UtilArgument();
		// The task only blocks a background thread on the waiter, so the activity launch below
		// still runs right away.
		new WebPurchaseTask().executeEX(new Void[0]);
		
		Intent intent = new Intent(getContext(), SocialWebPurchaseActivity.class);
		intent.putExtra("paymentId", paymentId);
		intent.putExtra("appId", appId);
		intent.putExtra("price", price);
		// This request code must match the one onPurchaseActivityResult checks, or the waiting
		// task is never signalled.
		getActivity().startActivityForResult(intent, 238949852);
	}
	
	/**
	 * Needs PurchaseMain to exist, so setActivity must come first. The background is applied here,
	 * and PurchaseTask applies it again before starting the default flow.
	 */
	void startPurchaseActivityForResult (Purchase purchase, int requestCode) {
		RuntimeLog.d ("startPurchaseActivityForResult:" + purchase + " requestCode:" + requestCode);
		
		applyBackground(purchase);
		this.purchase = purchase;
		this.requestCode = requestCode;
		purchaseMain.setRequestCode(this.requestCode);
		
		new PurchaseTask().executeEX(new Void[0]);
	}
	
	/**
	 * Request type 2 makes PurchaseTask call startCoinSelect with the stored Purchase's token and
	 * item code.
	 */
	void startCoinSelectPurchase(Purchase purchase, int requestCode){
		RuntimeLog.d("startCoinSelectPurchaseActivityForResult:" + purchase + " requestCode:" + requestCode);
		this.purchase = purchase;
		this.requestCode = requestCode;
		purchaseMain.setRequestCode(this.requestCode);
		new PurchaseTask(2).executeEX(new Void[0]);
	}
	
	/**
	 * Request type 3 runs startCoinCharge with the Purchase's purchase option and coin id.
	 */
	void startCoinChargePurchase(Purchase purchase, int requestCode){
		RuntimeLog.d("startCoinChargePurchaseActivityForResult:" + purchase + " requestCode:" + requestCode);
		this.purchase = purchase;
		this.requestCode = requestCode;
		purchaseMain.setRequestCode(this.requestCode);
		new PurchaseTask(3).executeEX(new Void[0]);
	}
	
	/**
	 * purchase is cleared so that onPurchaseFinished skips the result listener, since terms
	 * display has no Purchase to report to.
	 */
	void startShowTermsPurchase(int requestCode){
		RuntimeLog.d("startShowTermsPurchaseActivityForResult" + " requestCode:" + requestCode);
		purchase = null;
		this.requestCode = requestCode;
		purchaseMain.setRequestCode(this.requestCode);
		new PurchaseTask(4).executeEX(new Void[0]);
	}
	
	/**
	 * A missing or empty key leaves InAppBillingV3 untouched; a key it cannot decode is only
	 * logged.
	 */
	void initAppKey() {
		String str = AppConfig.getApplicationKey(context, appMode);
		if (str != null && str.length() > 0) {
			try {
				InAppBillingV3.setSignatureBase64(str);
			} catch (Exception e) {
				RuntimeLog.w("unable to decode appkey with base64.");
			}
		}
	}
	
	/**
	 * Only status 0 asks PurchaseMain for the answer, and unlisted codes return false. Every
	 * exception, including the IOException thrown for -6, is caught and rethrown as a bare
	 * IllegalArgumentException, so callers cannot tell network errors from argument errors.
	 */
	boolean isPurchased (String paymentId, String serialNumber){
		RuntimeLog.d("purchaseIsPurchased " + paymentId + " " + serialNumber);
		boolean ret = false;
		
		try{
			int retInt = purchaseMain.requestIsPurchased(paymentId, serialNumber);
			
			switch (retInt) {
			case -7:
			case -5:
			case -1:
				throw new IllegalArgumentException();
			case -6:
				throw new IOException();
			case 0:
				ret = purchaseMain.isPurchased();
				break;
			default:
				break;
			}	
		}
		catch(Exception e){
			throw new IllegalArgumentException();
		}
		
		return ret;
	}
	
	String getPurchasedItemCode (){
		RuntimeLog.d("purchasedGetItemCode");
		return purchaseMain.getPurchasedItemCode();
	}

	String getPurchasedOrderDate() {
		RuntimeLog.d("purchasedGetOrderDate");
		return purchaseMain.getPurchasedOrderDate();
	}
	
	/**
	 * Same mapping as isPurchased. The history string is returned only for status 0; other
	 * unlisted codes return null.
	 */
	String getPurchaseHistory(String accessToken, String startDate, String endDate, int page){
		RuntimeLog.d("purchaseGetHistory " + accessToken + " " + startDate + " " + endDate + " " + page);
		String ret = null;
		
		try{
			int retInt = purchaseMain.requestPurchaseHistory(accessToken, startDate, endDate, page);
			switch (retInt) {
			case -7:
			case -5:
			case -1:
				throw new IllegalArgumentException();
			case -6:
				throw new IOException();
			case 0:
				ret = purchaseMain.getPurchaseHistory();
				break;
			default:
				break;
			}
		}
		catch(Exception e){
			throw new IllegalArgumentException();
		}
		
		return ret;
	}

	/**
	 * Reads the returned XML up to the first orderQuantity element and returns true only if that
	 * number is above zero. Example: "<r><orderQuantity>2</orderQuantity></r>" gives true. A null
	 * history, bad XML or non-numeric text ends in the catch and gives false.
	 */
	boolean isPurchasedHistory(String startDate, String endDate) {
		RuntimeLog.d("purchaseIsPurchasedHistory " + startDate + " " + endDate);
		String ret = getPurchaseHistory(startDate, endDate, null, 1);
		boolean bRet = false;
		String orderQuantity = null;

		RuntimeLog.d("ret:" + ret);
		
		try{
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(ret));
			
			while (true) {
				// Reset on each pass so that reaching END_DOCUMENT without an orderQuantity tag
				// leaves "0", which gives false.
				orderQuantity = "0";
				
				parser.next();
				if(parser.getEventType() == XmlPullParser.END_DOCUMENT){
					break;
				}
				else if(parser.getEventType() == XmlPullParser.START_TAG) {
					if("orderQuantity".equals(parser.getName())){
						orderQuantity = parser.nextText();
						break;
					}
				}
			}
			if(Integer.parseInt(orderQuantity) > 0){
				bRet = true;
				RuntimeLog.d("return true");
			}
		}
		catch(Exception e){
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Creates PurchaseMain if needed, without setting an app id. Any exception returns "" instead
	 * of propagating.
	 */
	public String getSavedPaymentId(){
		String ret = "";
		try{
			if(purchaseMain == null){
				purchaseMain = new PurchaseMain(context, activity, null, null);
			}
			RuntimeLog.d("getSavedPaymentId");
			return purchaseMain.getSavedPaymentId();
		}
		catch(Exception e){}
		
		return ret;
	}
	
	/**
	 * Same lazy creation as getSavedPaymentId; failures are silently ignored.
	 */
	public void clearSavedPaymentId() {
		try {
			if (purchaseMain == null) {
				purchaseMain = new PurchaseMain(context, activity, null, null);
			}
			RuntimeLog.d("clearSavedPaymentId");
			purchaseMain.clearSavedPaymentId();
		} catch (Exception e) {
		}
	}

	/**
	 * 商品一覧取得 ※ 1) 返り値はAPIで取得したJSONをそのまま返す。
	 * 
	 * @param accessToken
	 */
	public String getItemList(String accessToken) throws Exception {
		// nResult starts at -32768, so an exception from the request, including a null
		// purchaseMain, falls to the default branch of throwPurchaseError and is thrown as
		// "Unknown error".
		RuntimeLog.d("purchaseGetItemList accessToken=" + accessToken);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestItemList(accessToken);
		} catch (Exception e) {
		}
		String ret = null;
		if (nResult == 0) {
			ret = purchaseMain.getResultJson();
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}
	
	/**
	 * 商品情報取得 ※ 1) 返り値はAPIで取得したJSONをそのまま返す。
	 * 
	 * @param accessToken
	 * @param itemCode
	 */
	public String getItemInfo(String accessToken, String itemCode) throws Exception {
		// Follows the getItemList pattern: status 0 returns the raw result JSON, and any other
		// status throws through throwPurchaseError.
		RuntimeLog.d("purchaseGetItemInfo accessToken=" + accessToken + ", itemCode=" + itemCode);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestItemInfo(accessToken, itemCode);
		} catch (Exception e) {
		}
		String ret = null;
		if (nResult == 0) {
			ret = purchaseMain.getResultJson();
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}
	
	/**
	 * コイン残高取得 ※ 1) 返り値はAPIで取得したJSONをそのまま返す。
	 * 
	 * @param accessToken
	 */
	public String getUserCoinBalance(String accessToken) throws Exception {
		// Unlike the JSON list calls, the balance is read from getUserCoinBalance rather than
		// getResultJson.
		RuntimeLog.d("purchaseGetUserCoinBalance accessToken=" + accessToken);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestUserCoinBalance(accessToken);
		} catch (Exception e) {
		}
		String ret = null;
		if (nResult == 0) {
			ret = purchaseMain.getUserCoinBalance();
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}
	
	/**
	 * 商品購入開始（サーバ）
	 * 
	 * @param accessToken
	 * @param itemCode
	 */
	public int startItemPurchase(String accessToken, String itemCode) throws Exception {
		// On status 0 it returns PurchaseMain's start result; every nonzero status throws before
		// the -1 default could be returned.
		RuntimeLog.d("purchaseStartItemPurchase accessToken=" + accessToken + ", itemCode=" + itemCode);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestStartItemPurchase(accessToken, itemCode);
		} catch (Exception e) {
		}
		int ret = -1;
		if (nResult == 0) {
			ret = purchaseMain.getStartItemPurchaseResult();
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}
	
	/**
	 * 支払い番号（paymentId）を採番
	 * 
	 * @param accessToken
	 * @param paymentId
	 */
	public String getPaymentId(String accessToken, String paymentId) throws Exception {
		// Requests a payment id for the given one and returns PurchaseMain's assigned value on
		// status 0.
		RuntimeLog.d("purchaseGetPaymentId accessToken=" + accessToken + ", itemCode=" + paymentId);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestPaymentId(accessToken, paymentId);
		} catch (Exception e) {
		}
		String ret = null;
		if (nResult == 0) {
			ret = purchaseMain.getPaymentId();
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}

	/**
	 * 商品 取得確定（サーバ）
	 * 
	 * @param accessToken
	 * @param itemCode
	 */
	public boolean completeItemPurchase(String accessToken, String itemCode, String paymentId) throws Exception {
		// Returns true on status 0. Every other status throws, because throwPurchaseError has no
		// silent branch for nonzero codes.
		RuntimeLog.d("purchaseCompleteItemPurchase accessToken=" + accessToken + ", itemCode=" + itemCode + ", paymentId=" + paymentId);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestCompleteItemPurchase(accessToken, itemCode, paymentId);
		} catch (Exception e) {
		}
		boolean ret = false;
		if (nResult == 0) {
			ret = true;
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}
	
	/**
	 * 表示する購入方法取得 ※ 1) 返り値はAPIで取得したJSONをそのまま返す。
	 * 
	 * @param accessToken
	 */
	public String getPurchaseOption(String accessToken) throws Exception {
		// Returns the raw purchase option JSON; the request catch and -32768 default work as in
		// getItemList.
		RuntimeLog.d("purchaseGetPurchaseOption accessToken=" + accessToken);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestPurchaseOption(accessToken);
		} catch (Exception e) {
		}
		String ret = null;
		if (nResult == 0) {
			ret = purchaseMain.getResultJson();
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}
	
	/**
	 * 購入可能コイン取得 ※ 1) 返り値はAPIで取得したJSONをそのまま返す。
	 * 
	 * @param accessToken
	 * @param itemCode
	 * @param purchaseOption
	 */
	public String getCoinList(String accessToken, String itemCode, String purchaseOption) throws Exception {
		// Same pattern; the three arguments go to requestCoinList unchanged.
		RuntimeLog.d("purchaseGetCoinList accessToken=" + accessToken + ", itemCode=" + itemCode + ", purchaseOption=" + purchaseOption);
		int nResult = -32768;
		try {
			nResult = purchaseMain.requestCoinList(accessToken, itemCode, purchaseOption);
		} catch (Exception e) {
		}
		String ret = null;
		if (nResult == 0) {
			ret = purchaseMain.getResultJson();
		} else {
			throwPurchaseError(nResult);
		}
		return ret;
	}
	
	/**
	 * 決済通貨を設定
	 * @param key
	 */
	public void setPurchaseKey(String key) {
		// Sets static state on CoinNotifier, so the unit applies to every later purchase, not just
		// one.
		CoinNotifier.setMonetaryUnit(key);
	}
	
	/**
	 * スレッドでPurchaseを行うための非同期タスク
	 */
	private class PurchaseTask extends PurchaseBaseTask {
		/**
		 * Default 1 runs the full purchase flow; the other constructor picks coin select (2), coin
		 * charge (3) or terms (4).
		 */
		private int requestType = 1;

		public PurchaseTask() {
		}

		public PurchaseTask(int request) {
			requestType = request;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		/**
		 * For type 1 an item list takes priority over an item code, and with neither it starts the
		 * general purchase. An unrecognised type returns 0 without calling PurchaseMain.
		 */
		protected Integer runPurchase(Void... parms) {
			RuntimeLog.d("PurchaseAsyncTask start mRequest="+requestType);
			int result = 0;
			if(requestType == 1){
				// Reapplied on the worker thread so the background is set for this flow even
				// though startPurchaseActivityForResult already applied it.
				applyBackground(purchase);
				if(purchase.getItemList() != null){
					result = getInstance().startPurchaseWithItemList(purchase.getAccessToken(), purchase.getItemList(), purchase.getIconDir());
				}
				else if(purchase.getItemCode() != null){
					result = getInstance().startPurchaseWithItemCode(purchase.getAccessToken(), purchase.getItemCode(), purchase.getIconDir());
				}
				else{
					result = getInstance().startPurchase(purchase.getAccessToken(), purchase.getIconDir());
				}
			}
			else if(requestType == 2){
				result = getInstance().startCoinSelect(purchase.getAccessToken(), purchase.getItemCode());
			}
			else if(requestType == 3){
				result = getInstance().startCoinCharge(purchase.getAccessToken(), purchase.getPurchaseOption(), purchase.getCoinId());
			}
			else if(requestType == 4){
				result = getInstance().showTerms();
			}
			return result;
		}
		
		@Override
		protected void onPurchaseFinished(Integer result) {
			RuntimeLog.d("onPostExecute mRequest:" + requestType + " result:" + result + " ItemCode:" + getLastItemCode() + " PaymentId:" + getLastPaymentId());
			// purchase is null after startShowTermsPurchase, so terms results reach no listener.
			// Item code and payment id come from PurchaseMain's most recent purchase.
			if (purchase != null) {
				PurchaseOnResultListener listener = purchase.getResultListener();
				if (listener != null) {
					listener.onResult(purchase, result, getLastItemCode(), getLastPaymentId());
				}
			}
		}

		/**
		 * Casts to Void[] because runPurchase ignores its parameters; executeEX is given an empty
		 * Void array.
		 */
		@Override
		protected Object doInBackground(Object[] params) {
			return runPurchase((Void[])params);
		}
	}
	
	private class WebPurchaseTask extends PurchaseBaseTask {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		protected Integer runWebPurchase(Void... parms) {
			RuntimeLog.d("WebPurchaseAsyncTask start");
			
			// Blocks this background thread until onPurchaseActivityResult receives request code
			// 238949852 and calls signal(true). When it ends, the base class passes any returnUrl
			// to webListener.
			resultWaiter.waitResult();
			// Cleared after waking, so a later result with the web request code hits the catch in
			// onPurchaseActivityResult.
			resultWaiter = null;

			// Always 0; the actual outcome travels through returnUrl, which the base class
			// handles.
			return 0;
		}
		
		@Override
		protected void onPurchaseFinished(Integer result) {
			// Calling super is what forwards returnUrl to webListener; PurchaseTask overrides this
			// without calling super, so only web purchases forward a URL.
			RuntimeLog.d("onResult:" + result);
			
			super.onPurchaseFinished(result);
		}
		
		@Override
		protected Object doInBackground(Object[] params) {
			return runWebPurchase((Void[])params);
		}
	}
	
	/**
	 * Routes onPostExecute to onPurchaseFinished, which subclasses override to report their own
	 * results.
	 */
	abstract class PurchaseBaseTask<Params, Progress, Result> extends ExtendedAsyncTask {
		@Override
		protected void onPreExecute() {
		}
		
		protected void onPurchaseFinished(Integer result) {
			try {
				// A null or empty returnUrl means the listener is not called. Clearing it
				// afterwards prevents a stale URL from being delivered by a later task.
				if (returnUrl != null && returnUrl.length() != 0) {
					webListener.onPurchaseSuccess(returnUrl);
					returnUrl = null;
				}
			} catch (Exception e) {
				RuntimeLog.e("unbind error", e);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			// The cast relies on both subclasses returning Integer from doInBackground.
			onPurchaseFinished((Integer)result);
		}
	}
	
	private int startPurchase(String accessToken, String iconPath){
		return purchaseMain.startPurchase(accessToken, iconPath);
	}
	
	private int startPurchaseWithItemList(String accessToken, String itemList, String iconPath){
		return purchaseMain.startPurchaseWithItemList(accessToken, itemList, iconPath);
	}
	
	private int startPurchaseWithItemCode(String accessToken, String itemCode, String iconPath){
		return purchaseMain.startPurchaseWithItemCode(accessToken, itemCode, iconPath);
	}
	
	private int startCoinSelect(String accessToken, String itemCode){
		return purchaseMain.startCoinSelect(accessToken, itemCode);
	}
	
	private int startCoinCharge(String accessToken, String purchaseOption, int coinId){
		return purchaseMain.startCoinCharge(accessToken, purchaseOption, coinId);
	}
	
	/**
	 * Always reports 0, whatever PurchaseMain.showTerms does.
	 */
	private int showTerms(){
		purchaseMain.showTerms();
		return 0;
	}
	
	/**
	 * A resource id other than -1 wins over a byte buffer; with neither, no background is set.
	 */
	private void applyBackground(Purchase purchase){
		if(purchase.getBackgroundResId() != -1){
			getInstance().submitRawResource(purchase.getBackgroundResId(), purchase.getBackgroundMode());
		}
		else if(purchase.getBackgroundBuffer() != null){
			getInstance().submitPurchaseData(purchase.getBackgroundBuffer(), purchase.getBackgroundMode());
		}
	}
	
	/**
	 * Sizes the buffer from available() and reads until -1. Returns -1 on an IOException,
	 * otherwise PurchaseMain's result.
	 */
	private int submitRawResource(int id, int bgMode){
		InputStream is = context.getResources().openRawResource(id);
		byte[] buffer = null;
		try {
			buffer = new byte[is.available()];
			while (is.read(buffer) != -1);
			if(buffer != null){
				return submitPurchaseData(buffer, bgMode);
			}
		} catch (IOException e) {
			RuntimeLog.e("Exception :: "+e.toString());
		}
		return -1;
	}
	
	private int submitPurchaseData(byte[] data, int bgMode) {
		// The full array length is passed, so the whole buffer counts as background data.
		return purchaseMain.setBackground(data, data.length, bgMode);
	}
	
	private String getLastPaymentId(){
		return purchaseMain.getLastPaymentId();
	}
	
	private String getLastItemCode(){
		return purchaseMain.getLastItemCode();
	}
	
	/**
	 * Copies the session cookie for the API path before connecting, so the request carries the
	 * current session. The result is "" unless the response is 2xx (for example 204 / 100 = 2),
	 * the JSON stat is "ok" and userNo is non-empty.
	 */
	String getUserId() {
		String userId = "";
		try {
			String uri = ServiceUrls.getUserNoUrl();
			SessionCookieUtil.copyKey(ServiceUrls.getApiPath(), ServiceManager.getInstance().getServerAddress());
			HttpConnection request = new HttpConnection (0);
			request.setRetries(-1);
			request.setContext (context);
			request.open (uri, 0, 2, 0);
			request.connect();
			int rsp = request.getResponseCode();
			if ((rsp / 100) == 2) {
				ByteArrayOutputStream buff = new ByteArrayOutputStream();
				// Appends each chunk, then stops when no bytes were read or readNextBody returns
				// nonzero.
				while (request.getReadSize() > 0) {
					buff.write (request.getBody(), 0, request.getReadSize());
					
					int ret = request.readNextBody ();
					if (ret != 0) {
						break;
					}
				}

				String s = new String (buff.toByteArray(), "UTF-8");
				RuntimeLog.v("jsondata:" + s);
				
				JSONObject json = new JSONObject (s);
				String stat = json.getString("stat");
				// Read before stat is checked, so a response without userNo throws into the catch
				// even when stat is not ok; both cases give "".
				userId = json.getString("userNo");
				RuntimeLog.v("stat:" + stat);
				RuntimeLog.v("userNo:" + userId);
				if(!stat.equals("ok")){
					RuntimeLog.v("stat error");
					return "";
				}
				if(userId.length() == 0){
					RuntimeLog.d("userNo error");
					userId = "";
				}
			} else {
				RuntimeLog.e("getUserId HTTP request error");
				userId = "";
			}
		}
		catch ( Exception e )
		{
			RuntimeLog.e("getUserId e:" + e.toString());
			userId = "";
		}
		return userId;
	}

	/* エラーコードに応じた例外をスロー */
	private void throwPurchaseError(int result) throws Exception {
		// Status 0 returns normally. -5 and every code from -100 to -120 throw
		// IllegalArgumentException, -6 throws IOException, and the other listed codes throw
		// Exception. Unlisted codes, including the -32768 default used by the callers, throw
		// "Unknown error".
		switch (result) {
		case 0:
			break;
		case -2:
			throw new Exception("Non support");
		case -5:
			throw new IllegalArgumentException("Argument error");
		case -1:
			throw new Exception("System error");
		case -4:
			throw new Exception("File access error");
		case -3:
			throw new Exception("Memory error");
		case -6:
			throw new IOException("Network error (mainly if no connection.)");
		case -7:
			throw new Exception("No login to G-Gee");
		case -8:
			throw new Exception("In-App billing usage is undefined");
		case -9:
			throw new Exception("Cancelled the purchase");
		
		case -100:
			throw new IllegalArgumentException("Parameter error (Empty AccessToken)");
		case -101:
			throw new IllegalArgumentException("No appropriate data (AccessToken)");
		case -103:
			throw new IllegalArgumentException("No appropriate data (Member)");				
		case -114:
			throw new IllegalArgumentException("Parameter error (Empty coin item ID)");
		case -102:
			throw new IllegalArgumentException("No appropriate data (App)");
		case -115:
			throw new IllegalArgumentException("No appropriate data (Coin item)");				
		case -108:
			throw new IllegalArgumentException("No appropriate data (Possible coin item to purchase)");				
		case -116:
			throw new IllegalArgumentException("Parameter error (Empty payment number of payment company)");
		case -109:
			throw new IllegalArgumentException("Parameter error (Empty paymentId)");
		case -111:
			throw new IllegalArgumentException("Parameter error (Uncorrected paymentId format)");
		case -112:
			throw new IllegalArgumentException("No appropriate data (paymentId)");
		case -110:
			throw new IllegalArgumentException("Parameter error (Failed paymentId composition)");				
		case -113:
			throw new IllegalArgumentException("Purchase error (Lack in balance)");
		case -117:
			throw new IllegalArgumentException("Parameter error (Empty JSON strings)");
		case -199:
			throw new Exception("JSON unknown error");
		case -107:
			throw new IllegalArgumentException("No appropriate data (Purchase method)");
		case -106:
			throw new IllegalArgumentException("Parameter error (Empty purchase method)");
		case -104:
			throw new IllegalArgumentException("Parameter error (Empty item code)");
			
		case -119:
			throw new IllegalArgumentException("Parameter error (Empty service ID)");				
		case -120:
			throw new IllegalArgumentException("Parameter error (Uncorrected service ID)");
		case -118:
			throw new IllegalArgumentException("Parameter error (Uncorrected JSON strings)");				
		case -105:
			throw new IllegalArgumentException("No appropriate data (Item)");
			
		default:
			throw new Exception("Unknown error");
		}
	}
}
