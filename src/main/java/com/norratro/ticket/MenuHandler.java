package com.norratro.ticket;

/**
 * ログイン画面(TicketLoaderWebView)からの起動命令を受けるハンドラ
 */
public interface MenuHandler {

	/**
	 * このアプリのゲームを起動する
	 */
	public void launchGame();

	/**
	 * ゲームメニューを表示する
	 * @param hasProgress プログレスの有無
	 */
	public void showSnsMenu(boolean hasProgress);
}
