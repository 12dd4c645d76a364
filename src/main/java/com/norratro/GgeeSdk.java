/*
 * Holds one process-wide SDK object that createInstance builds and getInstance returns;
 * getInstance gives null until then. The constructor sets up PurchaseBridge, loads the app ID and
 * server environment, maps the service ID to a region for ServiceEndpoints, and passes the service
 * type and app ID to ServiceManager. It then sets NetworkUtil parameters, registers three C2DM
 * handlers, saves the service info, configures tracking and records the calling thread. The
 * purchase methods forward to the PurchaseBridge singleton. The social methods all go through
 * startJacketActivity, which launches JacketActivity from the activity stored in PurchaseBridge.
 */
package com.norratro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.norratro.c2dm.C2dmManager;
import com.norratro.facebook.FacebookApiError;
import com.norratro.facebook.FacebookManager;
import com.norratro.kakao.account.KakaoSetup;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.sns.JacketActivity;
import com.norratro.ticket.c2dm.C2dmRegistrationCheck;
import com.norratro.ticket.c2dm.TicketPurchaseHandler;
import com.norratro.utils.service.NetworkUtil;
import com.norratro.utils.service.SessionCookieUtil;
import com.norratro.utils.service.TrackingUtil;

public final class GgeeSdk
{
	/**
	 * Stays null until createInstance runs, and each later createInstance call replaces it.
	 */
	private static GgeeSdk instance = null;

    /**
     * リクエスト実行失敗を表す戻り値
     */
	public static final int INVALID_ID = -1;
	
	/*
	 *  ResultCodeエラー定数 
	 */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_ERROR_SYSTEM = -1;
    public static final int RESULT_ERROR_NOT_SUPPORT = -2;
    public static final int RESULT_ERROR_OUTOFMEMORY = -3;
    public static final int RESULT_ERROR_FILE_IO = -4;
    public static final int RESULT_ERROR_BAD_ARGUMENT = -5;
    public static final int RESULT_ERROR_NETWORK = -6;
    public static final int RESULT_ERROR_NO_MEMBERSHIP = -7;
    public static final int RESULT_ERROR_NO_DEFINED = -8;
    /** キャンセル */
    public static final int RESULT_ERROR_CANCEL = -9;
    /** 不明なエラー */
    public static final int RESULT_ERROR_UNKNOWN = 0xFFFF8000;


    /** 日本サービス */
    public static final int SERVICE_ID_JAPAN = 1;
    /** グローバルサービス */
    public static final int SERVICE_ID_GLOBAL = 2;
    /** グローバルサービス（Amazonアプリストア環境） */
    public static final int SERVICE_ID_AMAZON = 3;
    /** ゲームボックスサービス */
    public static final int SERVICE_ID_GAMEBOX = 4;
    /** サムスンアプリストア環境 */
    public static final int SERVICE_ID_SAMSUNG = 5;
    /** 日本ソーシャルゲーム サービス */
    public static final int SERVICE_ID_JAPAN_SOCIAL = 6;
    /** 韓国サービス */
    public static final int SERVICE_ID_KOREA = 10;
    /** 日本サービス（Amazonアプリストア） */
    public static final int SERVICE_ID_JAPAN_AMAZON = 11;
    /** 日本ソーシャルゲーム サービス（Amazonアプリストア） */
    public static final int SERVICE_ID_JAPAN_AMAZON_SOCIAL = 12;
    /** 韓国サービス（KakaoTalk版） */
    public static final int SERVICE_ID_KOREA_KAKAO = 14;

    /** サーバ環境 service.apサーバ */
    static final int SERVER_ID_AP = 0;
    /** サーバ環境 service.sbサーバ */
    static final int SERVER_ID_SB = 1;

    // バージョン
    private String mSdkVersion = "14.01.05";
    /**
     * Numeric form of mSdkVersion: "14.01.05" with the dots dropped gives 140105. Change both
     * together.
     */
    private int mVersionCode = 140105;
    /**
     * Sent as the dalvikVersion request parameter for every service type. The numeric code below
     * is passed to NetworkUtil.init only for non-social services.
     */
    private String mSnsVersion = "14.01.00";
    private int mSnsVersionCode = 370;

    /**
     * Starts as the text "-1" and is replaced in the constructor by the ID that PurchaseBridge
     * loads for the service. It is then used as the ServiceManager app ID, the tracking root tag
     * and the "appid" extra for JacketActivity.
     */
    private String mAppId = Integer.toString(INVALID_ID);
	private int mServiceId = GgeeSdk.INVALID_ID;
    private int mServerId = GgeeSdk.INVALID_ID;
    /**
     * These region IDs go to ServiceEndpoints.setServerAndRegion together with the server
     * environment.
     */
    private final int REGION_JAPAN = 0;		// 日本リージョンを表すID
    private final int REGION_KOREA = 1;		// 韓国リージョンを表すID
    private final int REGION_GLOBAL = 2;	// リージョン分割していない場合のID

    /**
     * PurchaseBridge is initialised with the context and ID before the app ID, environment and key
     * are read from it.
     */
    private GgeeSdk(final android.content.Context context,final int id, final String name, final int icon,
    		final String className, final int serviceid){

    	// These fields are declared at the end of the class and are set only here.
    	mAppName = name;
    	mAppIconId = icon;
    	mClassName = className;
    	mServiceId = serviceid;

        PackageResource.getInstance().setApplicaionContext(context.getApplicationContext());
        PurchaseBridge.getInstance().init(context, id);
        KakaoSetup.init(id);

        mAppId = PurchaseBridge.getInstance().loadAppId(mServiceId);
        mServerId = PurchaseBridge.getInstance().getEnvironment();
        PurchaseBridge.getInstance().initAppKey();		// 鍵データ初期化

        SessionCookieUtil.ensureCookieSyncManager(context);

        // Examples: SERVICE_ID_JAPAN_AMAZON (11) gives REGION_JAPAN (0); SERVICE_ID_GAMEBOX (4)
        // gives REGION_KOREA (1); SERVICE_ID_KOREA_KAKAO (14) gives 3, then falls into default,
        // which only breaks. GLOBAL, AMAZON and SAMSUNG keep REGION_GLOBAL (2).
        int region = REGION_GLOBAL; // デフォルト値はリージョン分割していない場合
		switch (mServiceId) {
		case GgeeSdk.SERVICE_ID_JAPAN:
		case GgeeSdk.SERVICE_ID_JAPAN_SOCIAL:
		case GgeeSdk.SERVICE_ID_JAPAN_AMAZON:
		case GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL:
			region = REGION_JAPAN;
			break;
		case GgeeSdk.SERVICE_ID_GAMEBOX:
		case GgeeSdk.SERVICE_ID_KOREA:
			region = REGION_KOREA;
			break;
		case GgeeSdk.SERVICE_ID_KOREA_KAKAO:
			region = 3;
		default:
			break;
		}
        ServiceEndpoints.getInstance().setServerAndRegion(mServerId, region);	// サーバリージョンを追加
        ServiceManager.getInstance().setServiceType(mServiceId);
        ServiceManager.getInstance().setAppId(mAppId);

        // Both branches add the same dalvikVersion parameter. The two social services (6 and 12)
        // call init without the SNS version code, and every other service passes it.
        if (mServiceId == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL ||
        		mServiceId == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
            NetworkUtil.init(context);
            NetworkUtil.addParameter("dalvikVersion=" + mSnsVersion);
        } else {
            NetworkUtil.init(context, mSnsVersionCode);
            NetworkUtil.addParameter("dalvikVersion=" + mSnsVersion);
        }

        // C2DMハンドラの登録
        C2dmManager.getInstance().addHandler(new C2dmRegistrationReceiver());
        // チケット通知処理情報のレジスト
        C2dmManager.getInstance().addHandler(new TicketPurchaseHandler());
        C2dmManager.getInstance().addHandler(new C2dmRegistrationCheck());

        // FB関連
        FacebookManager.getInstance().setInterface(new FacebookApiError());

        // サービス情報をセーブ
        ServiceManager.getInstance().storeServiceInfo(context);

        // トラッキング起動
        TrackingUtil.lock(GgeeSdk.class.getSimpleName());

        // The tracking context and root tag are set between lock and unlock, and both calls use
        // the class's simple name as the key.
        TrackingUtil.setContext(context);                   // 外部Contextを登録
        // アプリIDからタグを作成
        TrackingUtil.setRootTag(mAppId);		// アプリIDのセット
        TrackingUtil.unlock(GgeeSdk.class.getSimpleName());

        // The thread that runs the constructor is recorded as the UI thread.
        // Network.getAccessToken refuses calls made on it, so that check only guards the main
        // thread if createInstance is called there.
        mUIThread = Thread.currentThread();
    }

    public static GgeeSdk getInstance() {
		return instance;
	}

    /**
     * Every call reruns the whole constructor setup, including registering the C2DM handlers
     * again, and replaces the shared instance.
     */
    public static GgeeSdk createInstance(final Context context, final int id, final String name, final int icon,
    		final String className, final int serviceid) {
        instance = new GgeeSdk(context, id, name, icon, className, serviceid);
        return instance;
    }

    /***********************************************************************************************************************
     * Method Name:
     *    getApplicationId
     * Description:
     *    アプリケーションのアプリIDを返す
     * Remark:
     *    -
     **********************************************************************************************************************/
    public String getApplicationId() {
		return this.mAppId;
	}

    /***********************************************************************************************************************
     * Method Name:
     *    getSdkVersionName
     * Description:
     *    SDKの文字列バージョン情報を返す
     * Remark:
     *    -
     **********************************************************************************************************************/
    public String getSdkVersionName() {
		return this.mSdkVersion;
	}

    /***********************************************************************************************************************
     * Method Name:
     *    getSdkVersionCode
     * Description:
     *    SDKの数値バージョン情報を返す
     * Remark:
     *    -
     **********************************************************************************************************************/
    public int getSdkVersionCode() {
		return this.mVersionCode;
    }

    public int getServiceId() {
    	return mServiceId;
    }

	int getServerId() {
		return mServerId;
	}

//-----------------------------
// ゲーム課金領域
//-----------------------------
    /***********************************************************************************************************************
     * Method Name:
     *    getResourceId
     * Description:
     *    ゲーム課金リソースIDを返す
     * Remark:
     *    -
     **********************************************************************************************************************/
    public int getResourceId(final String name) {
    	return PurchaseBridge.getInstance().getResourceId(name);
    }

    /**
     * startJacketActivity launches from the activity stored here, so this must be set before any
     * social screen is opened.
     */
    public void setCurrentActivity(Activity activity) {
    	PurchaseBridge.getInstance().setActivity(activity);
    }

    /***********************************************************************************************************************
     * Method Name:
     *    startPurchaseActivityForResult
     * Description:
     *    ゲーム課金起動
     * Remark:
     *    -
     **********************************************************************************************************************/
	public void startPurchaseActivityForResult(Purchase buy, int reqcode) {
		// All purchase flows pass the caller's request code to PurchaseBridge; the result is
		// handed back through onPurchaseActivityResult.
		PurchaseBridge.getInstance().startPurchaseActivityForResult(buy, reqcode);
	}

    /**
     *  コインセレクト決済の起動
     * @param buy
     * @param reqcode
     */
    public void startCoinSelectPurchaseActivityForResult(Purchase buy, int reqcode) {
        PurchaseBridge.getInstance().startCoinSelectPurchase(buy, reqcode);
    }

    /**
     *  コインチャージのみの決済の起動
     * @param buy
     * @param reqcode
     */
    public void startCoinChargePurchaseActivityForResult(Purchase buy, int reqcode) {
        PurchaseBridge.getInstance().startCoinChargePurchase(buy, reqcode);
    }

    /**
     * 約款確認の起動
     * @param reqcode
     */
    public void startShowTermsPurchaseActivityForResult(int reqcode) {
        PurchaseBridge.getInstance().startShowTermsPurchase(reqcode);
    }

    /***********************************************************************************************************************
     * Method Name:
     *    onPurchaseActivityResult
     * Description:
     *    ゲーム課金終了処理
     * Remark:
     *    -
	 * @return true if requestCode matches, false otherwise
     **********************************************************************************************************************/
    public boolean onPurchaseActivityResult(final int reqcode, final int result, final Intent intent) {
    	return PurchaseBridge.getInstance().onPurchaseActivityResult(reqcode, result, intent);
    }

    //-----------------------------
    // ソーシャル領域
    //-----------------------------

    /**
     * onSocialActivityResult
     * ソーシャル画面を終了された時に結果を返しす
     *
     * @param reqcode reqCode
     * @param result result
     * @param intent intent
	 * @return true if requestCode matches, false otherwise
     */
    public boolean onSocialActivityResult(final int reqcode, final int result, final Intent intent) {
    	// startJacketActivity always uses request code 65539, so social results should be
    	// forwarded here with that code.
    	return PurchaseBridge.getInstance().onSocialActivityResult(reqcode, result, intent);
    }

    /***********************************************************************************************************************
       * Method Name:
       *    startSocialActivity
       * Description:
       *    ソーシャル画面を起動する。
       * Remark:
       *    -
       **********************************************************************************************************************/
      public void startSocialActivity()
      {
    	  // With no extra parameters and no start URL, JacketActivity gets only the appid,
    	  // cookie_url, orientation and title extras.
    	  startJacketActivity(null, null);
      }

	/***********************************************************************************************************************
       * Method Name:
       *    startSocialActivity
       * Description:
       *    ソーシャル画面を任意ユーザプロフィールを開いた状態で起動する。
       * Argument:
       *    userNo ユーザ番号
       * Remark:
       *    userNoがnull指定の場合、ソーシャルのマイページが開きます。
       *    指定有りの場合は指定ユーザのページを表示します。
       **********************************************************************************************************************/
    public void startSocialActivity(String userNo) {
    	try{
    		// For example, userNo "123" gives "targetPageCode=USERPAGE&userNo=123"; the number is
    		// inserted exactly as given.
    		String param = (userNo == null) ? "targetPageCode=MYPAGE" : "targetPageCode=USERPAGE&userNo="+userNo;
    		startJacketActivity(param, null);
    	}catch(Exception e){}
    }

	/***********************************************************************************************************************
       * Method Name:
       *    startSocialCircleActivity
       * Description:
       *
       * Remark:
       *    ソーシャル画面を起動し、すぐさまコミュニティを開いた状態にする。
       **********************************************************************************************************************/

    public void startSocialCircleActivity() {
        startJacketActivity(null, ServiceUrls.getCircleTopUrl());
    }

	/**
       * startSocialNotifySettingsActivity
       * 通知設定画面が開く
       **/
      public void startSocialNotifySettingsActivity() {
    	  startJacketActivity(null, ServiceUrls.getMailSettingUrl());
      }

	/**
       * startSocialDirectPageActivity
       * ソーシャル画面を起動し、画面urlに移動する。
       * サービスのルートURL以外を指定した場合、失敗としてfalseを返します。
       **/
      public boolean startSocialDirectPageActivity(String url) {
    	  try {
				// A null url throws and is caught, and a URL outside the jacket root is not
				// opened; both return false.
				if (url.startsWith(ServiceUrls.getJacketRoot())) {
					startJacketActivity(null, url);
					return true;
				}
    	  } catch (Exception e) {}
    	  return false;
      }

	/**
       * startSocialNotificationActivity
       * 通知画面でアクション起動する場合の画面移動
       *
       **/
      public void startSocialNotificationActivity(String addPost) {
    	  // The caller's text is passed as jacket_add_post, with the social redirect URL as the
    	  // start page.
    	  startJacketActivity(addPost, ServiceUrls.getSocialRedirectUrl());
      }

	/**
	 * Jacketアクティビティを開始する。
	 *
	 * @param jacketAddPost 追加パラメータ
	 * @param startUrl 開始URL
	 */
	void startJacketActivity(final String jacketAddPost, final String startUrl) {
		// Any exception is swallowed, so when no activity has been set nothing is launched and the
		// caller is not told.
		try {
			final Activity activity = PurchaseBridge.getInstance().getActivity();
			final Intent intent = new Intent(activity, JacketActivity.class);
			intent.putExtra("appid", mAppId);
			// cookie_url is added only when ServiceManager has a server address.
			final String cookieUrl = ServiceManager.getInstance().getServerAddress();
			if (cookieUrl != null) intent.putExtra("cookie_url", cookieUrl);
			if(jacketAddPost != null) intent.putExtra("jacket_add_post", jacketAddPost);
			if(startUrl != null) intent.putExtra("start_url", startUrl);
			// Passes the launching activity's current orientation value as an int extra.
			intent.putExtra("orientation", activity.getResources().getConfiguration().orientation);
			// With a null app name, no title extra is added.
			if(mAppName != null) intent.putExtra("title", mAppName);			// 指定がある場合のみタイトルを置き換え
			// The fixed request code 65539 is what onSocialActivityResult has to match when the
			// result comes back.
			activity.startActivityForResult(intent, 65539);	// ソーシャル画面のリクエストコード
			return;
		} catch (Exception e) {
			return;	// 何もしない。
		}
	}

	// フレームワーク用API
    String getApplicationName() {
		return mAppName;
	}

    String getClassName() {
		return mClassName;
	}

    int getApplicationIcon() {
		return mAppIconId;
	}
    String getSnsVersionName() {
    	return mSnsVersion;
    }
    int getSnsVersionCode() {
    	return mSnsVersionCode;
    }

    // フレームワークプライベート変数
    private String mAppName;
    private String mClassName;
    private int mAppIconId;
    private Thread mUIThread;
    /**
     * Null until the constructor has finished.
     */
    Thread getUIThread() {
    	return mUIThread;
    }
}
