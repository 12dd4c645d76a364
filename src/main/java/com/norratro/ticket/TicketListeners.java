package com.norratro.ticket;

/**
 * ゲームメニュー(TicketGameMenu)が TicketMenuCallback に渡すリスナー群
 */
public interface TicketListeners {

	/**
	 * ロード結果のリスナー。GameDataListener.OnloadUrlListener と同じ種別を受け取る。
	 */
	public interface LoadUrlListener extends GameDataListener.OnloadUrlListener {
	}

	/**
	 * データのリスナー
	 */
	public interface DataListener {
	}

	/**
	 * メニューのリスナー
	 */
	public interface MenuListener {
	}
}
