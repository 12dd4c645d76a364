/*
 * Declares what a game menu can ask of its host: locale and menu content, listener registration,
 * lifecycle notices (pause, stop, loaded, initialise, reload, restart), account reset, update
 * check and runtime selection, and status queries such as support, lock state, a numeric status
 * and whether the game may launch automatically.
 */
package com.norratro.ticket;

import com.norratro.ticket.TicketListeners.DataListener;
import com.norratro.ticket.TicketListeners.LoadUrlListener;
import com.norratro.ticket.TicketListeners.MenuListener;

/**
 * ゲームメニュー(TicketGameMenu)からの命令を受けるコールバック
 */
public interface TicketMenuCallback {

	/**
	 * メニューのロケール
	 */
	public String getLocale();

	/**
	 * メニューの内容
	 */
	public String getMenuContent();

	public void setListeners(LoadUrlListener loadUrlListener, DataListener dataListener);

	public void setMenuListener(MenuListener listener);

	public void restartApp();

	public void onPauseGame();

	public void onStopGame();

	public void reload();

	public void onGameLoaded();

	public void initializeGame();

	public void resetAccount();

	public void onCheckUpdateEvent();

	public void setRuntime(boolean isRuntime);

	public boolean isSupported();

	public boolean isLocked();

	public int getStatus();

	public boolean canAutoLaunch();
}
