/*
 * Connects the game menu base to a TicketMenuCallback and a GameLauncher. initMenu stores the
 * activity, callback, launcher and app id, decides from the region, the "playtype" extra and IAB
 * support whether to auto-launch, initializes the base menu and registers this class's listeners
 * on the callback. Menu actions such as store, launch, avatar platform, purchase, reset and
 * verification become launcher calls, activity starts or callback calls, and game-supplied user
 * parameters are read and then cleared before each hand-off. Load results come back through
 * loadUrlListener, which plays the game, shows the menu or reports an update error. The other
 * methods use the fields initMenu sets, so it must run first.
 */
package com.norratro.ticket;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;

import com.norratro.GgeeSdk;
import com.norratro.purchase.SocialWebPurchaseActivity;
import com.norratro.service.AvatarInstallInfo;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceManager;
import com.norratro.sns.GameMenuBase;
import com.norratro.ticket.TicketListeners.DataListener;
import com.norratro.ticket.TicketListeners.LoadUrlListener;
import com.norratro.ticket.TicketListeners.MenuListener;
import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.ErrorReporter;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.android.GameDataVerifier;
import com.norratro.utils.android.VersionDialog;

/**
 * Global Menu 参照先クラス
 * 
 * 
 */
public class TicketGameMenu extends GameMenuBase {

    private TicketMenuCallback menuCallback;
    private GameLauncher launcher;

    private Activity activity;

	// ポップアップを表示しないためのフラグ
	private boolean suppressErrors = false;

	/**
	 * Appended in hex to the update-error message when non-zero; e.g. 255 adds "ErrorCode:0xff".
	 */
	private int errorCode = 0;

	private String appId;

	/**
	 * 呼び出しHandler
	 */
	private Handler handler = new Handler();
	
    private DataListener dataListener = new DataListener() {
    };

    private LoadUrlListener loadUrlListener = new LoadUrlListener() {
        /**
         * ゲームのロード処理
         * @param type 結果の種別
         */
        @Override
        public void onLoadUrl(final int type) {
            try {
                RuntimeLog.d("GameDataListener.OnloadUrlListener type:" + type);
                // Type 0 plays at once on the reporting thread, 1 shows the menu, 2 reports an
                // update error, and any other value is ignored.
                switch (type) {
                    case 0:
                        launcher.playGame();
                        break;
                    case 1: {
                        // The handler was created with the thread that built this object, so the
                        // menu and the dialog run on that thread's Looper rather than on the
                        // reporting thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showMenu(getActivity(), menuCallback.getLocale());
                                menuCallback.onGameLoaded();
                            }
                        });
                    }
                        break;
                    // 更新エラー
                    case 2: {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                String message = getContext().getString(
                                        PackageResource.getInstance().getIdentifier("string", "ggee_ticket_rpk_update_error"));
                                if (errorCode != 0) {
                                    message = message + "\nErrorCode:0x" + Integer.toHexString(errorCode);
                                }
                                // suppressErrors is read when the runnable runs, not when it is
                                // posted, so a later setSuppressErrors call still hides the
                                // dialog.
                                if (!suppressErrors) {
                                    DialogUtil.drawFinishDlg(null, getContext(), message, false, null);
                                }
                            }
                        });
                    }
                        break;
                    default:
                        break;
                }
            } catch (final Exception e) {
                RuntimeLog.e("load error type:" + type + " e:" + e.toString());
            }
        }
    };

    /**
     * メニューリスナー
     * 
     */
    private MenuListener menuListener = new MenuListener() {
    };


    public TicketGameMenu() {
    }
    
    private Intent getLaunchIntent(){
    	return activity.getIntent();
    }

    private Activity getActivity(){
    	return activity;
    }
    private Context getContext(){
    	return activity;
    }
 
	
    public void initMenu(final Activity activity, String appId, String cookieUrl, TicketMenuCallback menuCallback, GameLauncher gameLauncher, boolean isSupportedIabx, int iconId, int layoutId) {
        try {
        	
        	// 保存
            this.activity = activity;
            this.menuCallback = menuCallback;
        	this.launcher = gameLauncher;
        	this.appId = appId;
        	
			// インアプリ起動フラグ
			boolean isAutoInApp = getLaunchIntent().hasExtra("playtype");
			// Webゲーム起動フラグ
			boolean isAutoWebGame = false;

			// Outside the two social regions, IAB support forces an in-app auto launch and
			// otherwise the extra decides; inside them, IAB support or the extra turns into a
			// web-game auto launch instead, e.g. social region, no IAB, extra present gives
			// isAutoInApp false and isAutoWebGame true.
			if (ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_SOCIAL
					&& ServiceManager.getInstance().getRegion() != GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
				if (isSupportedIabx) {
					isAutoInApp = true;
					isAutoWebGame = false;
				}
			} else {
				if (isSupportedIabx || isAutoInApp) {
					isAutoInApp = false;
					isAutoWebGame = true;
				}
			}
        	
            // The callback must already be non-null here; any exception in initMenu is only logged
            // and leaves the menu partly set up.
            super.init(activity, appId, cookieUrl, this.menuCallback.getMenuContent(), this.menuCallback.getLocale(), isSupportedIabx, layoutId, isAutoWebGame);
            
            setServiceType(iconId);
            
            // Both kinds enable auto launch, but only the in-app kind starts it below, and only
            // when the callback allows it.
            if(isAutoInApp || isAutoWebGame){
            	enableAutoLaunch();
            }
            
            this.menuCallback.setListeners(loadUrlListener,dataListener);
            this.menuCallback.setMenuListener(menuListener);
            
            this.menuCallback.setRuntime(false);
            
            if(isAutoInApp){
	            if(this.menuCallback.canAutoLaunch()){
	            	startAutoLaunch();
	            }
            }
            
        } catch (final Exception e) {
            RuntimeLog.e("TicketGameMenu init error e:" + e);
        }
    }


    public void showMenu(Activity activity) {
        showMenu(activity,menuCallback.getLocale());
    }

    public void setSuppressErrors(boolean suppressErrors) {
        this.suppressErrors = suppressErrors;
    }

    
    /**
     *  リロード命令
     * 
     */
    @Override
    public void reloadGame() {
        this.menuCallback.reload();
    }

    /**
     *  Activity終了命令
     * 
     */
    @Override
    public void closeActivity() {
        getActivity().finish();
    	
    }
    
    /**
     *  デフォルトゲームの実行 命令
     * 
     */
    @Override
    public void startDefaultGame(){
    	this.launcher.playGame();
    }
    
    /**
     * マーケット起動 命令
     * 
     */
    @Override
    public void launchStore(final String appId) {
        // ゲーム独自パラメータを取り出す
        final String[] userParams = getUserParams();
        // Parameters are cleared right after reading so they are used by a single launch only.
        clearUserParams();
        this.launcher.launchMarket(appId, userParams);
    }

    /**
     * ランタイムアプリ起動命令
     * 
     */
    @Override
    public void launchGame(final String appId) {
        // Only the own id with no user parameters plays directly; the own id with parameters goes
        // through the launcher so they are passed on.
        if (this.appId.equals(appId) && getUserParams() == null) {
            // 自分自身でパラメータがない場合
            launcher.playGame();
        } else {
            // ゲーム独自パラメータを取り出す
            final String[] useParams = getUserParams();
            clearUserParams();
            // インアプリパラメータチェック
            boolean isInAppWebGame = false;
            try {
                if (useParams != null) {
                    int len = useParams.length;
                    // No break, so every element is compared; a null element throws and is logged,
                    // keeping isInAppWebGame as set so far.
                    for (int i = 0; i < len; i++) {
                        if (useParams[i].equals("playtype=inapp")) {
                            isInAppWebGame = true;
                        }
                    }
                }
            } catch (Exception e) {
                RuntimeLog.e("params error", e);
            }

            // With AbstractGameLauncher, launchGame plays for the host's own id and otherwise
            // calls launchRuntime, so the same parameters still reach the runtime path.
            if (isInAppWebGame) {
                launcher.launchGame(appId, useParams);
            } else {
                launcher.launchRuntime(appId, useParams);
            }
        }
    }


    /**
     * アバタープラットフォーム起動
     * 
     */
    @Override
    public void launchAvatarPlatform() {
        RuntimeLog.d("launchAvatarPlatformAbstract");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(new ComponentName(getContext().getPackageName(), AvatarInstallInfo.getInstallActivityClassName()));
        try {
            // アバタープラットフォームにゲームから渡されたパラメータを渡す
            final String[] userParams = getUserParams();
            // The "arguments" extra is always present, as an empty array when there are no
            // parameters or reading them threw.
            if (userParams != null) {
                intent.putExtra("arguments", getUserParams());
                clearUserParams();
            } else {
                intent.putExtra("arguments", new String[0]);
            }
        } catch (final Exception e) {
            intent.putExtra("arguments", new String[0]);
        }
        try {
            // A failure to start the avatar activity is swallowed, so the menu just stays open.
            getActivity().startActivityForResult(intent, 65545);
        } catch (final Exception e) {
        }
    }

    /**
     * 購入画面描画
     * 
     * @param paymentId 支払ID
     * @param appId アプリID
     * @param price 価格
     */
    @Override
    public void openPurchase(String paymentId, String appId, String price) {
        RuntimeLog.D("openPurchaseViewAbstract() paymentId:" + paymentId + " appId:" + appId + " price:" + price);
        Intent intent = new Intent(getContext(), SocialWebPurchaseActivity.class);
        intent.putExtra("paymentId", paymentId);
        intent.putExtra("appId", appId);
        intent.putExtra("price", price);
        getActivity().startActivityForResult(intent, 0);
    }


    
	/**
	 * 初期化確認
	 * 
	 */
	@Override
	public void confirmInit() {
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only the yes choice calls initializeGame; no action is passed for the other
				// choice.
				menuCallback.initializeGame();
			}
		};

		int id = PackageResource.getInstance().getIdentifier("string",
				"ggee_jacket_webview_game_init_message2");
		DialogUtil.showUIThreadYesNoPopup(handler, getContext(), id, yesListener, null);
	}


    /**
     * リセット
     * 
     */
    @Override
    public void resetAccount() {
        menuCallback.resetAccount();
    }

    /**
     * 改ざん検出
     * 
     */
    @Override
    public void verifyGameData() {
        RuntimeLog.d("verifyGameDataAbstract start");
        new GameDataVerifier(getContext(), new GameDataVerifier.ResultListener() {
            @Override
            public void onResult(GameDataVerifier verifier, int result) {
                // A result of 0 shows the verified message; any other value shows the reinstall
                // error.
                int id = (result == 0)
                        ? PackageResource.getInstance().getIdentifier("string", "ggee_loader_verify_correct")
                        : PackageResource.getInstance().getIdentifier("string", "ggee_ticket_loader_reinstall_error");
                new AlertDialog.Builder(getContext()).setMessage(id).setPositiveButton("OK", null)
                        .show();
            }
        }, new GameDataVerifier.ConfigProvider() {
            @Override
            public int getMode() {
            	// The verifier's mode is the callback's status, which AbstractTicketMenu fixes at
            	// 0.
            	return menuCallback.getStatus();
            }
        }).executeEX();
    }

    /**
     * バージョン表示 (GgeeActivity のメニュー項目10と同じダイアログ)
     */
    @Override
    public void showVersion() {
        // The callback must be a TicketHelper here, otherwise the cast throws.
        new VersionDialog(getActivity()).show(((TicketHelper) menuCallback).getAppVersion(),
                GgeeSdk.getInstance().getSdkVersionName());
    }

	@Override
	public boolean handleResult(Context context, int resultCode, String action) {
		boolean result;
		// Only asset version 2 together with result code 10 sends an error report and returns
		// false without a popup; every other case goes to the base handler.
		if (AssetUtil.getAssetVersion(context, null) == 2
                && 10 == resultCode) {
			// エラー内容を送信し、ポップアップは出さない
			ErrorReporter er = new ErrorReporter(context);
			er.report(menuCallback.getLocale(), launcher.getAppVersionName(context));
			result = false;
        }else{
        	result = super.handleResult(context, resultCode, action);
        }
		return result;
	}

}
