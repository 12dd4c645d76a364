/*
 * Declares the game-data operations that the login screen and game menu drive: download, version
 * check, trial start and deletion, two state queries, and a menu-mode switch, with listeners
 * registered before any operation reports.
 */
package com.norratro.ticket;

/**
 * ゲームデータ(RPK)の操作。結果は setListeners で渡された OnloadUrlListener に返す。
 */
public interface RpkController {

	public void setListeners(GameDataListener.OnloadUrlListener loadListener, GameDataListener.DownloadListener downloadListener);

	public void setProgressListener(GameDataListener.ProgressListener progressListener);

	public void downloadRpk();

	public void checkVersion();

	public void deleteGame();

	public void startTrial();

	public boolean isDownloadRequired();

	public boolean isUpdateMode();

	public void setMenuMode(boolean menuMode);
}
