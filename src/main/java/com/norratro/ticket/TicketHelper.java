/*
 * Answers every game-data request at once, with no network work. downloadRpk and startTrial report
 * type 0, and checkVersion reports type 1, through whichever listener was registered last; both
 * state queries return false. Both setListeners overloads write the same field, so a game menu
 * that registers after the login screen replaces its listener. The download and data listeners are
 * ignored.
 */
package com.norratro.ticket;

import android.content.Context;

import com.norratro.ticket.TicketListeners.DataListener;
import com.norratro.ticket.TicketListeners.LoadUrlListener;
import com.norratro.utils.android.RuntimeLog;

/**
 * ログイン画面とゲームメニューに渡すヘルパーのAbstractクラス。
 * ゲームデータはアプリに同梱されているため、ダウンロードも更新も行わず、各操作の結果を
 * ロード結果のリスナーにすぐ返す。
 */
public abstract class TicketHelper extends AbstractTicketMenu implements RpkController {

	/**
	 * ログイン画面またはゲームメニューのうち、最後に渡されたリスナー
	 */
	private GameDataListener.OnloadUrlListener loadListener = null;

	public TicketHelper(Context context) {
		super(context);
	}

	/**
	 * アプリのバージョン
	 * @return バージョン名
	 */
	public abstract String getAppVersion();

	/**
	 * 画面の一時停止。全削除の後はここでアプリを再起動する。
	 */
	public void pause() {
		// restartApp runs on every pause; this method does not check whether a deletion happened
		// first.
		restartApp();
	}

	/**
	 * ダミー
	 */
	public void resume() {}

	/**
	 * ログイン画面のリスナー
	 */
	@Override
	public void setListeners(GameDataListener.OnloadUrlListener loadListener, GameDataListener.DownloadListener downloadListener) {
		this.loadListener = loadListener;
	}

	/**
	 * ゲームメニューのリスナー
	 */
	@Override
	public void setListeners(LoadUrlListener loadUrlListener, DataListener dataListener) {
		// LoadUrlListener extends OnloadUrlListener, so the game menu's listener fits the same
		// field and receives the same type codes as the login screen's.
		this.loadListener = loadUrlListener;
	}

	/**
	 * ダミー 進捗は発生しない
	 */
	@Override
	public void setProgressListener(GameDataListener.ProgressListener progressListener) {}

	/**
	 * 同梱のゲームはダウンロード済みのため、ゲーム開始を返す
	 */
	@Override
	public void downloadRpk() {
		notifyLoadUrl(0);
	}

	/**
	 * 同梱のゲームは常に最新のため、メニュー表示を返す
	 */
	@Override
	public void checkVersion() {
		notifyLoadUrl(1);
	}

	/**
	 * ゲームデータを全削除する
	 */
	@Override
	public void deleteGame() {
		// Deletion sends nothing to the load listener, unlike the other operations.
		resetAccount();
	}

	/**
	 * 体験版もゲーム開始を返す。プレイ時間と回数の制限は受け取らない。
	 */
	@Override
	public void startTrial() {
		notifyLoadUrl(0);
	}

	@Override
	public boolean isDownloadRequired() {
		return false;
	}

	@Override
	public boolean isUpdateMode() {
		return false;
	}

	/**
	 * ダミー
	 */
	@Override
	public void setMenuMode(boolean menuMode) {
		RuntimeLog.d("setMenuMode:" + menuMode);
	}

	/**
	 * With no listener registered, the result is only logged and then dropped, so an operation
	 * called before setListeners reports nothing.
	 */
	private void notifyLoadUrl(int type) {
		RuntimeLog.d("notifyLoadUrl type:" + type);
		if (this.loadListener != null) {
			this.loadListener.onLoadUrl(type);
		}
	}
}
