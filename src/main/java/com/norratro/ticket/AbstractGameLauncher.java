/*
 * Routes game-launch requests to one of four targets: the subclass's own playGame, a runtime app
 * opened through a custom-scheme VIEW intent, the in-app web game activity, or the store page.
 * launchGame compares the requested id with the service's own app id and sends other ids to
 * launchRuntime. When the runtime intent cannot be started, launchRuntime tries launchInAppWebGame
 * for "playtype=inapp" parameters and otherwise falls back to launchMarket. Every intent is
 * started from the Context given at construction with FLAG_ACTIVITY_NEW_TASK, which Android needs
 * when that context is not an Activity. playGame, setView and the dialog hooks have empty bodies
 * here, so a subclass overrides only the ones it uses.
 */
package com.norratro.ticket;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.norratro.GgeeSdk;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;
import com.norratro.webgame.TrialActivity;

/**
 * ゲームのプレイツールに依存するmenuAPI実装
 */
public abstract class AbstractGameLauncher implements GameLauncher {

	/**
	 * Set once by the constructor; every intent below is started from it, so it must not be null.
	 */
	private Context context;

	protected AbstractGameLauncher(Context context){
		this.context = context;
	}
	
	protected Context getContext(){
		return this.context;
	}
    /**
     * インアプリWebゲーム再生実行
     * 
     * @param appId
     */
    private boolean launchInAppWebGame(String appId) {
        // Only the four Japanese region ids open the web game activity; any other region, or any
        // exception, returns false so launchRuntime can fall back to the store.
        try {
            int region = ServiceManager.getInstance().getRegion();
            if (region == GgeeSdk.SERVICE_ID_JAPAN || region == GgeeSdk.SERVICE_ID_JAPAN_SOCIAL
                    || region == GgeeSdk.SERVICE_ID_JAPAN_AMAZON || region == GgeeSdk.SERVICE_ID_JAPAN_AMAZON_SOCIAL) {
                Intent intent = new Intent(getContext(), TrialActivity.class);
                intent.putExtra("appid", appId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Recorded before startActivity, so the page view is counted even when the start
                // then throws and false is returned.
                TrackingUtil.trackPageView(appId + "/start_inapp_webgame");
                getContext().startActivity(intent);
                return true;
            }
        } catch (Exception e) {
            RuntimeLog.e("launchDirectWebGame error", e);
        }
        return false;
    }

	/**
	 * マーケット起動 命令 実行
	 * @param appId アプリID
	 * @param params  パラメータリスト
	 */
    @Override
    public void launchMarket(String appId, String[] params) {
        try {
            RuntimeLog.d("launchDirectMarket:" + appId);
            Intent i = null;
            // For the host's own id the store URL ends with this package name, opening the
            // installed app's own page; any other id gets the store-specific prefix from AssetUtil
            // in front of it.
            if (ServiceManager.getInstance().getAppId().equals(appId)) {
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceManager.getInstance().getMarketSearchBase() + context.getPackageName()));
            } else {
                String storePrefix = AssetUtil.getStoreName(getContext());
                i = new Intent(Intent.ACTION_VIEW, Uri.parse(ServiceManager.getInstance().getMarketSearchBase() + storePrefix +  appId));
            }
            // setFlags replaces all existing flags, so CLEAR_TASK has to be added after this call
            // and not before it.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            // API 11以降はバックスタックをクリアする
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                // CLEAR_TASK only takes effect together with NEW_TASK, which is set just above.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            
            // A null params array leaves the "arguments" extra absent rather than empty.
            if (params != null) {
                i.putExtra("arguments", params);
            }
            getContext().startActivity(i);
        } catch (Exception exception) {
            RuntimeLog.e("launchDirectMarket error", exception);
        }
    }

    /**
     * ランタイムアプリ起動命令 実行
     * 
     * @param appId アプリID
     * @param params パラメータリスト
     */
    @Override
    public void launchRuntime(String appId, String[] params) {
        boolean isInAppWebGame = false;
        // Becomes null as soon as "playtype=inapp" appears, so neither the runtime nor the store
        // receives parameters for an in-app web game; e.g. {"a=1","playtype=inapp"} gives
        // isInAppWebGame true and useParams null.
        String[] useParams = params;
        // インアプリパラメータチェック
        try {
            if (params != null) {
                int len = params.length;
                // The loop has no break, so every element is compared; a null element throws,
                // which is only logged and keeps the flags as set so far.
                for (int i = 0; i < len; i++) {
                    if (params[i].equals("playtype=inapp")) {
                        isInAppWebGame = true;
                        useParams = null;
                    }
                }
            }
        } catch (Exception e) {
            RuntimeLog.e("params error", e);
        }

        // ランタイム起動
        try {
            RuntimeLog.d("launchDirectRuntime:" + appId);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW);
            // For example appId "123" gives "<scheme>://launch/123/", where the scheme comes from
            // ServiceManager; the receiving activity also gets "playtype"="direct".
            launchIntent.setData(Uri.parse(ServiceManager.getInstance().getScheme() + "://launch/" + appId + "/"));
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("playtype", "direct");

            if (useParams != null) {
                launchIntent.putExtra("arguments", useParams);
            }
            getContext().startActivity(launchIntent);
        } catch (Exception e) {
            // Reached when no activity handles the launch URI or anything else throws; an in-app
            // game goes to the store only if launchInAppWebGame returned false.
            if (isInAppWebGame && launchInAppWebGame(appId)) {
                // インアプリの場合はWebview起動する。
            } else {
                // ランタイムが起動できなければマーケットへ飛ばす
                launchMarket(appId, useParams);
            }
        }
    }

	/**
	 * ゲームを再度開始する
	 */
	public void retry(Object ... objects) {
		// The arguments are ignored; retry simply calls playGame again, which does nothing unless
		// a subclass overrides it.
		this.playGame();
	}
	
	/**
     * ゲーム開始命令
     * 
     * @param appId アプリID
     * @param params パラメータリスト
     */
    @Override
    public void launchGame(String appId, String[] params) {
        String myAppId = ServiceManager.getInstance().getAppId();
        // equals is called on the service's id, so a null appId argument takes the runtime path
        // instead of throwing here.
        if (myAppId.equals(appId)) {
            // 自分自身の場合
            playGame();
        } else {
            // ランタイム起動処理
            launchRuntime(appId, params);
        }
    }


	/**
	 * ログイン画面からのゲーム開始命令
	 */
	@Override
	public void launchGame() {
		playGame();
	}

	/**
	 * ログイン画面からのメニュー表示命令
	 */
	@Override
	public void showSnsMenu(boolean hasProgress) {
		setView(hasProgress);
	}

	/**
	 * ダミー
	 */
	@Override
	public void playGame() {}

	/**
	 * ダミー
	 */
	@Override
	public void setView(boolean hasProgress) {}

	/**
	 * ダミー
	 */
	@Override
	public void showInstallDialog(boolean bRuntime) {}

	/**
	 * ダミー
	 */
	@Override
	public void showLaunchErrorDialog() {}

	/**
	 * バージョン名取得
	 * @param context 画面のコンテキスト
	 * @return バージョン名
	 */
	@Override
	public String getAppVersionName(Context context) {
		// Stays "" when the package lookup throws; otherwise the stored versionName is returned as
		// it is.
		String result = "";
		PackageInfo packageInfo;

		try {
			packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        	result = packageInfo.versionName;
        } catch (Exception e) {
        }
		return result;
	}

}
