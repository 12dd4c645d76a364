/*
 * Adds game-side behavior to JacketMenuBase. init configures the menu and starts the splash, and
 * the end of the splash may trigger the automatic launch. Auto-launch needs enableAutoLaunch first
 * and waits while paused until onResume, so the activity must forward setPaused and its lifecycle
 * calls. The menu's callbacks map one-to-one onto abstract game actions that subclasses implement;
 * the shown, hidden and tracking callbacks do nothing.
 */
package com.norratro.sns;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.norratro.service.PackageResource;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;

/**
 * ゲームメニューの基底クラス.
 * <p>
 * The social menu of the game's own screen: on top of {@link JacketMenuBase} it plays the splash
 * ("ggee_game_menu_layout_splash"), shows the news, launches the game automatically when asked,
 * and turns the menu's requests into the game actions below.
 */
public abstract class GameMenuBase extends JacketMenuBase {

	/** 自動起動が有効. */
	private boolean mAutoLaunch = false;

	/** スプラッシュ終了後にWebゲームを自動起動する. */
	private boolean mAutoWebGame = false;

	/** 一時停止中. */
	private boolean mPaused = false;

	/** 一時停止中に要求された自動起動. */
	private boolean mAutoLaunchPending = false;

	/**
	 * 初期化. The activity's content view must already be set.
	 *
	 * @param activity Activity
	 * @param appId アプリID
	 * @param cookieUrl セッションcookieのURL
	 * @param menuContent メニューのタイトル
	 * @param locale メニューのロケール
	 * @param isSupportedIabx アプリ内課金対応
	 * @param layoutId 表示中のレイアウト
	 * @param isAutoWebGame スプラッシュ終了後にWebゲームを自動起動する
	 */
	public void init(Activity activity, String appId, String cookieUrl, String menuContent, String locale,
			boolean isSupportedIabx, int layoutId, boolean isAutoWebGame) {
		RuntimeLog.d("GameMenuBase init locale:" + locale + " isSupportedIabx:" + isSupportedIabx
				+ " isAutoWebGame:" + isAutoWebGame);
		// Stored before the splash starts so the finish listener sees it.
		mAutoWebGame = isAutoWebGame;
		// setMenuContent and setArguments run before super.init. The launch arguments come from
		// the intent's "arguments" string array and are null when the intent has none.
		setMenuContent(true, true);
		setArguments(activity.getIntent().getStringArrayExtra("arguments"));
		super.init(activity, appId, cookieUrl, menuContent, null, layoutId, null);

		GameMenuSplash splash = (GameMenuSplash) findView("ggee_game_menu_layout_splash");
		// Without a splash view no finish listener is set, so the automatic web game start never
		// happens from here.
		if (splash != null) {
			splash.setVisibility(View.VISIBLE);
			splash.set(findView("ggee_game_menu_web_view"));
			splash.setFinishListener(new GameMenuSplashFinishListener() {
				@Override
				public void onFinish() {
					// The flag is read when the splash finishes, and startAutoLaunch still does
					// nothing unless enableAutoLaunch was called.
					if (mAutoWebGame) {
						startAutoLaunch();
					}
				}
			});
			splash.start();
		}
	}

	/**
	 * @param iconId アプリのアイコン (スプラッシュに表示)
	 */
	public void setServiceType(int iconId) {
		ImageView logo = (ImageView) findView("ggee_game_menu_image_splash_logo1");
		// An icon id of 0 leaves the layout's own logo in place.
		if (logo != null && iconId != 0) {
			logo.setImageResource(iconId);
		}
	}

	public void enableAutoLaunch() {
		mAutoLaunch = true;
	}

	/**
	 * 自動起動. Runs once after enableAutoLaunch; while paused it waits for onResume. Starts the
	 * default game, or this app's game with the launch arguments when there are any.
	 */
	public void startAutoLaunch() {
		// For example, after enableAutoLaunch and setPaused(true), a call to startAutoLaunch only
		// marks the launch as pending. setPaused(false) followed by onResume then runs it, and a
		// later call returns at once because mAutoLaunch is cleared.
		if (!mAutoLaunch) {
			return;
		}
		if (mPaused) {
			mAutoLaunchPending = true;
			return;
		}
		// Cleared before launching, so a repeated call from the splash or from onResume cannot
		// launch twice.
		mAutoLaunch = false;
		// Null arguments mean a plain start; with arguments, launchGame gets this menu's app id
		// and reads the arguments through getUserParams.
		if (getUserParams() == null) {
			startDefaultGame();
		} else {
			launchGame(getMenuAppId());
		}
	}

	/**
	 * @return ゲーム独自パラメータ (ない場合は null)
	 */
	public String[] getUserParams() {
		return getArguments();
	}

	public void clearUserParams() {
		clearArguments();
	}

	/**
	 * メニューを表示する. Opens the news when no page has been opened yet.
	 */
	public void showMenu(Activity activity, String locale) {
		RuntimeLog.d("showMenu locale:" + locale);
		View container = findView("ggee_game_menu_web_view");
		container.setVisibility(View.VISIBLE);
		// A web view that has loaded nothing returns a null URL, so the news appears when nothing
		// has been loaded yet.
		if (getMenuWebView().getUrl() == null) {
			showNews(null);
		}
	}

	/**
	 * お知らせを表示する.
	 *
	 * @param params 通知のパラメータ (null なら一覧)
	 */
	public void showNews(String params) {
		loadNews(params);
	}

	public void setPaused(boolean paused) {
		mPaused = paused;
	}

	public void onPause() {
		onActivityPause();
	}

	public void onResume() {
		onActivityResume();
		// setPaused(false) must come before onResume; if the paused flag is still set, the pending
		// launch waits for a later resume.
		if (mAutoLaunchPending && !mPaused) {
			mAutoLaunchPending = false;
			startAutoLaunch();
		}
	}

	public void onDestroy() {
		onActivityDestroy();
	}

	public void onKeyDown(KeyEvent event) {
		onBackKeyDown(event);
	}

	public void onKeyUp(KeyEvent event) {
		onBackKeyUp(event);
	}

	/**
	 * 処理結果の表示. A failure (non-zero code) shows the error with its code.
	 *
	 * @return 成功なら true
	 */
	public boolean handleResult(Context context, int resultCode, String action) {
		RuntimeLog.d("handleResult action:" + action + " resultCode:" + resultCode);
		// A code of 0 shows nothing; a code of 255, for example, shows the error string followed
		// by "ErrorCode:0xff".
		if (resultCode == 0) {
			return true;
		}
		String message = context.getString(PackageResource.getInstance().getIdentifier("string",
				"ggee_ticket_rpk_update_error")) + "\nErrorCode:0x" + Integer.toHexString(resultCode);
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The OK button has no listener, so it only dismisses the dialog.
		DialogUtil.setInvalidSearchButton(builder);
		builder.setMessage(message).setPositiveButton(android.R.string.ok, null).show();
		return false;
	}

	// ----- the social menu's requests as game actions -----

	@Override
	public void onExitRequested() {
		closeActivity();
	}

	@Override
	public void onLaunchDirect(String appId) {
		launchStore(appId);
	}

	@Override
	public void onLaunchGame(String appId) {
		launchGame(appId);
	}

	@Override
	public void onStartRequested() {
		launchAvatarPlatform();
	}

	@Override
	public void onResetAccount() {
		resetAccount();
	}

	/**
	 * These menu notifications need no game action and do nothing.
	 */
	@Override
	public void onMenuShown() {
	}

	@Override
	public void onMenuHidden() {
	}

	@Override
	public void onMenuEvent() {
	}

	@Override
	public void onTrackEvent(String path, String title, String args) {
	}

	@Override
	public void onMenuClosed() {
	}

	/**
	 * These hooks are package-private, so only classes in this package can override or call them.
	 */
	@Override
	void onRefresh() {
		reloadGame();
	}

	@Override
	void onVerifyRequested() {
		verifyGameData();
	}

	@Override
	void onInitRequested() {
		confirmInit();
	}

	@Override
	void onVersionRequested() {
		showVersion();
	}

	@Override
	void onPurchaseRequested(String paymentId, String appId, String price) {
		openPurchase(paymentId, appId, price);
	}

	// ----- game actions -----

	/** ゲームの再読み込み. */
	public abstract void reloadGame();

	/** 画面を閉じる. */
	public abstract void closeActivity();

	/** このアプリのゲームを開始する. */
	public abstract void startDefaultGame();

	/** ストアを開く. */
	public abstract void launchStore(String appId);

	/** ゲームを起動する (引数は {@link #getUserParams()}). */
	public abstract void launchGame(String appId);

	/** アバタープラットフォームを起動する. */
	public abstract void launchAvatarPlatform();

	/** 購入画面を開く. */
	public abstract void openPurchase(String paymentId, String appId, String price);

	/** ゲーム初期化の確認. */
	public abstract void confirmInit();

	/** アカウントのリセット. */
	public abstract void resetAccount();

	/** ゲームデータの改ざん検出. */
	public abstract void verifyGameData();

	/** バージョン情報の表示. */
	public abstract void showVersion();
}
