package com.norratro.ticket;

import android.content.Context;

/**
 * ゲームの起動命令。ログイン画面には MenuHandler として渡される。
 */
public interface GameLauncher extends MenuHandler {

	/**
	 * ゲーム開始命令
	 * @param appId アプリID
	 * @param params パラメータリスト
	 */
	public void launchGame(String appId, String[] params);

	/**
	 * マーケット起動 命令
	 * @param appId アプリID
	 * @param params パラメータリスト
	 */
	public void launchMarket(String appId, String[] params);

	/**
	 * ランタイムアプリ起動命令
	 * @param appId アプリID
	 * @param params パラメータリスト
	 */
	public void launchRuntime(String appId, String[] params);

	/**
	 * このアプリのゲームを開始する
	 */
	public void playGame();

	/**
	 * ゲームメニューを表示する
	 * @param hasProgress プログレスの有無
	 */
	public void setView(boolean hasProgress);

	/**
	 * バージョン名取得
	 * @param context 画面のコンテキスト
	 * @return バージョン名
	 */
	public String getAppVersionName(Context context);

	/**
	 * インストール案内ダイアログ
	 * @param bRuntime ランタイムの場合 true
	 */
	public void showInstallDialog(boolean bRuntime);

	/**
	 * 起動エラーダイアログ
	 */
	public void showLaunchErrorDialog();
}
