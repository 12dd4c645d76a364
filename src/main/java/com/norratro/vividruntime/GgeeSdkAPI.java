/*
 * Singleton that passes a host app's requests to the Ggee SDK. Most request methods store their
 * input in fields and go through startRequest. When no access token is held, startRequest first
 * fetches one with AccessTokenAsyncTask, and accessTokenAsyncCallback then resumes the same
 * request. Results go back to the host as string events through GgeeSdkAPIExtension.RequestEvent,
 * tagged with names such as ACCESS_TOKEN_RESULT or PURCHASE_RESULT. The token, the last payment ID
 * and the player ID live in two private SharedPreferences files. SetActivity should be called
 * first, because the wait dialog and both preference stores are built from the activity it sets.
 */
package com.norratro.vividruntime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.norratro.GgeeSdk;
import com.norratro.GgeeUser;
import com.norratro.GgeeUserOnUserListener;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;

public class GgeeSdkAPI
{
  /**
   * Created eagerly when the class loads; GetInstance always returns this object.
   */
  private static GgeeSdkAPI instance = new GgeeSdkAPI();
  private Activity mActivity;
  private ProgressDialog mWaitDialog;
  /**
   * Null means a token must be fetched before the next request runs; RequestUpdateAccessToken sets
   * it back to null to force a new fetch.
   */
  private String mAccessToken;
  /**
   * Read only when the request actually runs, which can come after a token fetch, so the latest
   * value set by ShowPurchase, RequestIsPurchase or a history request is the one used.
   */
  private String mItemCode;
  private String mPaymentId;
  /**
   * Fixed start argument passed along with every history request.
   */
  private String mHistoryDate = "20120823";
  private boolean mExtPlayFlag = false;
  public boolean mEndOpenningFlag = false;
  private SharedPreferences mSharedPrePurchaseInfo;
  private SharedPreferences mSharedPrePlayerId;
  /**
   * Set by both ShowPurchase overloads and never cleared in this class; purchaseListener saves
   * purchase data only while it is true.
   */
  private boolean mPurchaseFlag = false;
  /**
   * RequestPlayerId clears it and displayGgeeUserIdDialog sets it; myInfoListener shows the ID in
   * a dialog only when it is set.
   */
  private boolean isDialogType = false;

  /**
   * These request codes travel through AccessTokenAsyncTask as its response value and come back to
   * startRequest after a token fetch.
   */
  private static final int HANDLE_START_PURCHASE_WEB_LIST = 100;
  private static final int REQUEST_GET_USER_ID = 200;
  private static final int REQUEST_PURCHASE_START = 400;
  private static final int REQUEST_IS_PURCHASE = 500;
  private static final int REQUEST_IS_PURCHASE_PAYMENT_ID = 600;
  private static final int REQUEST_GET_HISTORY = 700;
  private static final int REQUEST_GET_ACCESS_TOKEN = 800;
  /**
   * Request code handed to startPurchaseActivityForResult; the matching activity results are
   * passed on to the SDK by onPurchaseActivityResult.
   */
  private static final int ACTIVITY_RESULT_CODE_PURCHASE = 4096;

  private GgeeSdkAPI()
  {
    Log.i("Ggee Extension", "init GgeeSdkApi");
  }

  public static GgeeSdkAPI GetInstance()
  {
    return instance;
  }

  public void SetExtPlay()
  {
    mExtPlayFlag = true;
  }

  public boolean GetExtPlayFlag()
  {
    return mExtPlayFlag;
  }
  public void SetActivity(Activity activity)
  {
    if(GgeeSdk.getInstance() != null)
    {
      GgeeSdk.getInstance().setCurrentActivity(activity);
    }
    else
    {
      Log.i("GgeeSdkAPI SetActivity", "GgeeSdk instance is null");
    }
    mActivity = activity;
    // A new dialog is made on each call. It is not cancelable, so the user cannot close it while a
    // request is running.
    mWaitDialog = new ProgressDialog(activity);
    mWaitDialog.setMessage("wait...");
    mWaitDialog.setCancelable(false);
  }

  public void ShowPurchase()
  {
    mPurchaseFlag = true;
    startRequest(HANDLE_START_PURCHASE_WEB_LIST);
  }

  public void ShowPurchase(String itemCode)
  {
    mPurchaseFlag = true;
    mItemCode = itemCode;
    startRequest(REQUEST_PURCHASE_START);
  }

  public void RequestIsPurchase(String itemCode)
  {
    mItemCode = itemCode;
    startRequest(REQUEST_IS_PURCHASE);
  }

  public void RequestIdPaymentId(String paymentId)
  {
    mPaymentId = paymentId;
    startRequest(REQUEST_IS_PURCHASE_PAYMENT_ID);
  }

  public void RequestHistory()
  {
    startRequest(REQUEST_GET_HISTORY);
  }

  public void RequestAccessToken()
  {
    startRequest(REQUEST_GET_ACCESS_TOKEN);
  }

  //Accesstokenの更新要求
  public void RequestUpdateAccessToken()
  {
    mAccessToken = null;
    startRequest(REQUEST_GET_ACCESS_TOKEN);
  }

  public void RequestPlayerId()
  {
    isDialogType = false;
    String playerId = loadPlayerId();  //playerId保存読み込み
    if (playerId == "")
    {
      startRequest(REQUEST_GET_USER_ID);
    }
    else
    {
      // A stored ID is reported straight away, with no token fetch and no user lookup.
      GgeeSdkAPIExtension.RequestEvent(playerId, "PLAYER_ID_RESULT");
    }
  }

  public void DisplayMyPage()
  {
    GgeeSdk.getInstance().startSocialActivity();
  }

  private void startRequest(int request)
  {
    // The pending request code rides along as the task's response value, and
    // accessTokenAsyncCallback calls startRequest with it once the token arrives.
    if (mAccessToken == null)
    {
      // No access token, get first
      new AccessTokenAsyncTask(accessTokenAsyncCallback,
          AccessTokenAsyncTask.REQUEST_ACCESS_TOKEN, request).
          setDialog(mWaitDialog).executeEX();
    } else
    {
      // Every request that runs with a token in hand writes that token to the purchase
      // preferences.
      saveAccessToken(mAccessToken);
      switch (request)
      {
        case HANDLE_START_PURCHASE_WEB_LIST:
          purchaseStartByWebList();
          break;
        case REQUEST_GET_USER_ID:
          // The user lookup is not wrapped in a task, so the dialog is shown here and dismissed by
          // either branch of myInfoListener.
          if (mWaitDialog != null)
          {
            mWaitDialog.show();
          }
          
          GgeeUser.getOnUser(mAccessToken, myInfoListener); 
          break;
        case REQUEST_PURCHASE_START:
          purchaseStartByItemCode();
          break;
        case REQUEST_IS_PURCHASE:
          purchaseIsPurchase();
          break;
        case REQUEST_IS_PURCHASE_PAYMENT_ID:
          purchaseIsPaymentId();
          break;
        case REQUEST_GET_HISTORY:
          purchaseGetHistory();
          break;
        case REQUEST_GET_ACCESS_TOKEN:
        {
          // For a plain token request, the token itself is the event payload.
          GgeeSdkAPIExtension.RequestEvent(mAccessToken, "ACCESS_TOKEN_RESULT");
        }
        default:
          break;
      }
    }
  }

  final GgeeUserOnUserListener myInfoListener = new GgeeUserOnUserListener()
  {

    @Override
    public void onFailure(int result)
    {
      if (mWaitDialog != null && mWaitDialog.isShowing())
      {
        mWaitDialog.dismiss();
      }
      // A failed lookup is reported as an empty player ID.
      GgeeSdkAPIExtension.RequestEvent("", "PLAYER_ID_RESULT");
      Log.e("GgeeSdkAPI myInfoListener", "Get UserId failed res:"
          + String.valueOf(result)); 
    }

    @Override
    public void onSuccess(int statusCode, int total, GgeeUser[] users)
    {
      if (mWaitDialog != null && mWaitDialog.isShowing())
      {
        mWaitDialog.dismiss();
      }
      // Only the first returned user is used.
      GgeeUser user = users[0];
      if(user != null)
      {
        Log.d("GgeeSdkAPI","GeeUserOnsuccess not null");
        String playerId = user.getUid();
        // The event goes out even when the uid is null or empty, but only a non-empty uid is
        // saved.
        GgeeSdkAPIExtension.RequestEvent(playerId, "PLAYER_ID_RESULT");
        if(playerId != null && playerId.length()>0){
          savePlayerId(playerId);
        }
        if(isDialogType){
          userIdDialog(mActivity,playerId);
        }
      }
    }
  };
  
  private void purchaseStartByWebList()
  {
    Purchase p = new Purchase(mAccessToken);
    p.setIconDir("/assets/purchaseitems/");  //購入Web画面のアイコン画像
    p.setResultListener(purchaseListener);
    GgeeSdk.getInstance().startPurchaseActivityForResult(p, ACTIVITY_RESULT_CODE_PURCHASE);
  }

  private void purchaseStartByItemCode()
  {
    Purchase p = new Purchase(mAccessToken);
    p.setItemCode(mItemCode);
    p.setIconDir("/assets/purchaseitems/");  //購入Web画面のアイコン画像
    p.setResultListener(purchaseListener);
    GgeeSdk.getInstance().startPurchaseActivityForResult(p, ACTIVITY_RESULT_CODE_PURCHASE);
  }

  private void purchaseIsPurchase()
  {
    Purchase p = new Purchase(mAccessToken);
    p.setItemCode(mItemCode);
    // The codes 1, 2 and 3 passed to PurchaseAsyncTask have to match the cases in
    // purchaseAsyncCallback.
    new PurchaseAsyncTask(purchaseAsyncCallback,
        PurchaseAsyncTask.REQUEST_IS_PURCHASE, 0).setDialog(mWaitDialog).executeEX(p);
  }

  private void purchaseIsPaymentId()
  {
    Purchase p = new Purchase(mAccessToken);
    // The payment ID is set as the item code and is also passed as an extra parameter.
    p.setItemCode(mPaymentId);
    new PurchaseAsyncTask(purchaseAsyncCallback,
        PurchaseAsyncTask.REQUEST_IS_PURCHASE_PAYMENT_ID, 0).setDialog(mWaitDialog).executeEX(p, mPaymentId);
  }

  private void purchaseGetHistory()
  {
    Purchase p = new Purchase(mAccessToken);
    p.setItemCode(mItemCode);
    new PurchaseAsyncTask(purchaseAsyncCallback,
        PurchaseAsyncTask.REQUEST_GET_HISTORY, 0).setDialog(mWaitDialog).executeEX(p, mHistoryDate, 1);
  }

  PurchaseOnResultListener purchaseListener = new PurchaseOnResultListener() {
    public void onResult(Purchase p, int result, String itemCode, String paymentId)     //購入完了の結果を引数で受け取る
    {
      // Data is cleared only when the result is non-zero and the payment ID is empty. A non-zero
      // result that still carries a payment ID goes to the save branch, which runs only if
      // mPurchaseFlag is set.
      if( (result != 0) && TextUtils.isEmpty(paymentId)){
        clearPurchaseData();     
      }else {
        if(mPurchaseFlag == true){
          saveEndPurchaseData(mAccessToken, paymentId);
        }
      }
      if (GgeeSdkAPI.GetInstance().GetExtPlayFlag()){
        // The payload is "result.itemCode.paymentId.token" joined by dots, for example
        // "0.item1.pay1.tok".
        GgeeSdkAPIExtension.RequestEvent(String.format("%s.%s.%s.%s", result,itemCode,paymentId,mAccessToken), "PURCHASE_RESULT");
      }
    }
  };

  PurchaseAsyncTask.OnCompleteListener purchaseAsyncCallback = new PurchaseAsyncTask.OnCompleteListener()
  {
    public void onComplete(PurchaseAsyncTask asyncTask, int request,
        int response, int result, String resultStr)
    {
      // The purchase and payment-ID checks report the numeric result as a string, while the
      // history request reports resultStr instead.
      String resultString = String.valueOf(result);
      switch (request)
      {
        case PurchaseAsyncTask.REQUEST_IS_PURCHASE:
          if (GgeeSdkAPI.GetInstance().GetExtPlayFlag())
          {
            GgeeSdkAPIExtension.RequestEvent(resultString, "IS_PURCHASE_RESULT");
          }
          break;
        case PurchaseAsyncTask.REQUEST_IS_PURCHASE_PAYMENT_ID:
          if (GgeeSdkAPI.GetInstance().GetExtPlayFlag())
          {
             GgeeSdkAPIExtension.RequestEvent(resultString, "IS_PAYMENT_ID_RESULT");
          }
          break;
        case PurchaseAsyncTask.REQUEST_GET_HISTORY:
          if (GgeeSdkAPI.GetInstance().GetExtPlayFlag())
          {
            GgeeSdkAPIExtension.RequestEvent(resultStr, "HISTORY_RESULT");
          }
          break;
        default:
          break;
      }
    }
  };

  AccessTokenAsyncTask.OnCompleteListener  accessTokenAsyncCallback = new AccessTokenAsyncTask.OnCompleteListener()
  {
    public void onComplete(AccessTokenAsyncTask asyncTask, int request,
        int response, int result, String resultStr)
    {
      switch (request)
      {
        case AccessTokenAsyncTask.REQUEST_ACCESS_TOKEN:
          // On failure the token stays null, so the next request fetches again, and the request
          // that was waiting is dropped.
          if (result != 0)
          {
            Log.e("GgeeSdkAPI",
                String.format("GetAccessToken Failed request=%d response=%d result=%d resultStr=%s",
                    request, response, result, resultStr));
            if (GgeeSdkAPI.GetInstance().GetExtPlayFlag())
            {
              GgeeSdkAPIExtension.RequestEvent("", "ACCESS_TOKEN_RESULT");
            }
            if (mActivity != null)
            {
              new AlertDialog.Builder(mActivity)
                  .setTitle("Connection Error")
                  .setMessage(
                      "Connection with the server has failed. Please double check to make sure your phone's time zone settings are correct."
                      +"Please Force Close the application."
                      +"[Settings]→[Application]→[Application Manager]→[Force Close]"
                      +"\n※Reinstalling the application may erase your current Game Data."
                      +"Your discretion is advised.").show();
            }
            break;
          }
          // The token is kept in memory and the waiting request is resumed; if that request was
          // REQUEST_GET_ACCESS_TOKEN, this sends ACCESS_TOKEN_RESULT.
          mAccessToken = resultStr;
          Log.i("GgeeSdkAPI AccessToken", "AccessToken received");
          startRequest(response);
          break;
        default:
          break;
      }
    }
  };

  //Activityからのインテントリザルトを受け取る処理
  public void onPurchaseActivityResult (int requestCode, int resultCode, Intent data)
  {
    GgeeSdk gs = GgeeSdk.getInstance();

    // Without an SDK instance the result is dropped and only an error dialog is shown.
    if (null == gs) {
      if (mActivity != null) {
        new AlertDialog.Builder(mActivity).setTitle("Error")
            .setMessage("An error has occured with the In App Billing Process. Please restart the application.")
            .show();
      }
    } else {
      gs.onPurchaseActivityResult(requestCode, resultCode, data);
    }

  }

  // 結果コード一覧をダンプする
  public void RequestGgeeSdkStaticFieldDump()
  {
    GgeeSdkAPIExtension.RequestEvent(getGgeeSdkStaticFieldDump(), "DUMP_RESULT");
  }

  private String getGgeeSdkStaticFieldDump()
  {
    // Builds 18 "NAME:value" pairs joined by '.'; the numbers are literals in this call, not
    // values read from GgeeSdk.
    return String.format("INVALID_ID:%d.RESULT_ERROR_BAD_ARGUMENT:%d.RESULT_ERROR_CANSEL:%d.RESULT_ERROR_FILE_IO:%d.RESULT_ERROR_NETWORK:%d.RESULT_ERROR_NO_DEFINED:%d.RESULT_ERROR_NO_MEMBERSHIP:%d.RESULT_ERROR_NOT_SUPPORT:%d.RESULT_ERROR_OUTOFMEMORY:%d.RESULT_ERROR_SYSTEM:%d.RESULT_ERROR_UNKNOWN:%d.RESULT_SUCCESS:%d.SERVICE_ID_AMAZON:%d.SERVICE_ID_GAMEBOX:%d.SERVICE_ID_GLOBAL:%d.SERVICE_ID_JAPAN:%d.SERVICE_ID_KOREA:%d.SERVICE_ID_SAMSUNG:%d",
        -1, -5, -9, -4, -6,
        -8, -7, -2, -3, -1,
        -32768, 0, 3, 4, 2,
        1, 10, 5);
  }

  /**
   * 購入結果が保存されているかを取得して返す
   * @return true：購入済み，false：未購入 
   */
  public boolean GetIsPurchaseData()
  {
    if(null == mSharedPrePurchaseInfo){
      sharedPrePurchaseInfoInitialize();
    }
    
    boolean isPurchase; 
    // Local preferences are checked first. If they hold nothing, the SDK's saved payment ID is
    // copied into them, so the next check is answered locally.
    String paymentId = mSharedPrePurchaseInfo.getString("paymentId", "");
    if(TextUtils.isEmpty(paymentId)){
      String sdkPaymentId = Purchase.getSavedPaymentId();
      if(TextUtils.isEmpty(sdkPaymentId)){
        isPurchase = false;
      } else {
        savePaymentId(sdkPaymentId);
        isPurchase = true;
      }
    } else {
      isPurchase = true;
    }
    return isPurchase;
  }

  private void sharedPrePurchaseInfoInitialize()
  {
    if(mActivity != null){
      mSharedPrePurchaseInfo= mActivity.getSharedPreferences("purchaseInfo",
        Activity.MODE_PRIVATE);
    }
  }

  /**
   * 保存されたAccessToken と payMentID を返す
   * @return "AccessToken.payMentID" 形式の文字列
   */
  public String GetPurchaseData()
  {
    if(null == mSharedPrePurchaseInfo){
      sharedPrePurchaseInfoInitialize();
    }
    String accessToken = mSharedPrePurchaseInfo.getString("accessToken", "");
    String paymentId = mSharedPrePurchaseInfo.getString("paymentId", "");
    // For example, token "abc" and payment "p1" give "abc.p1"; with nothing saved the result is
    // ".".
    return String.format("%s.%s",accessToken,paymentId);
  }

  /**
   * AccessToken を保存
   * 
   * @param accessToken
   */
  private void saveAccessToken(String accessToken){
    if(null == mSharedPrePurchaseInfo){
      sharedPrePurchaseInfoInitialize();
    }      
    SharedPreferences.Editor ed= mSharedPrePurchaseInfo.edit();
    ed.putString("accessToken", accessToken);
    ed.commit();
  }
  
  /**
   * payMentID を保存
   * 
   * @param paymentId
   */
  private void savePaymentId(String paymentId){
    if(null == mSharedPrePurchaseInfo){
      sharedPrePurchaseInfoInitialize();
    }      
    SharedPreferences.Editor ed= mSharedPrePurchaseInfo.edit();
    ed.putString("paymentId", paymentId);
    ed.commit();
  }

  /**
   * AccessToken と payMentID を保存
   * 
   * @param accessToken
   * @param paymentId
   */
  private void saveEndPurchaseData(String accessToken, String paymentId){
    if(null == mSharedPrePurchaseInfo){
      sharedPrePurchaseInfoInitialize();
    }
    SharedPreferences.Editor ed= mSharedPrePurchaseInfo.edit();
    ed.putString("accessToken", accessToken);
    ed.putString("paymentId", paymentId);
    ed.commit();
  }

  /**
   * 購入結果の削除
   */
  public void clearPurchaseData(){
    if(null == mSharedPrePurchaseInfo){
      sharedPrePurchaseInfoInitialize();
    }
    SharedPreferences.Editor ed= mSharedPrePurchaseInfo.edit();
    // An empty string counts as "not purchased" in GetIsPurchaseData. The SDK's own copy is
    // cleared too, so the fallback there cannot bring the ID back.
    ed.putString("paymentId", "");
    ed.commit();
    Purchase.clearSavedPaymentId();
  }

  public String loadPlayerId(){
    if(null == mSharedPrePlayerId){
      sharedPrePlayerIdInitialize();
    }  
    // Returns "" when no ID has been stored.
    return mSharedPrePlayerId.getString("gmoPlayerId", "");
  }

  private void sharedPrePlayerIdInitialize(){
    if(mActivity != null) {
      mSharedPrePlayerId= mActivity.getSharedPreferences("playerIdInfo", Activity.MODE_PRIVATE);
    }
  }

  private void savePlayerId(String playerId){       
    if(null == mSharedPrePlayerId){
      sharedPrePlayerIdInitialize();
    }
    SharedPreferences.Editor ed= mSharedPrePlayerId.edit();
    ed.putString("gmoPlayerId", playerId);      
    ed.commit();
  }

  //Playeridを表示する処理
  public void displayGgeeUserIdDialog(){
    
      isDialogType = true;
      // Uses the same lookup path as RequestPlayerId but skips the stored ID, so it always asks
      // the server.
      startRequest(REQUEST_GET_USER_ID);
      Log.d("GgeeSdkAPI","displayGgeeUserIdDialog");
  }

  public void userIdDialog(Context context,String playerId){

    // notice dialog
    final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    alertDialogBuilder.setCancelable(true);
    
    alertDialogBuilder.setMessage("User ID : " + playerId);
    
    String yesBtnText = "OK";
      alertDialogBuilder.setPositiveButton(yesBtnText, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface alert, int which) {
            if(alert != null) {
              alert.dismiss();
              }
            }
      });
     // The dialog is cancelable, and its OK button only dismisses it.
     alertDialogBuilder.show();
  }
}
