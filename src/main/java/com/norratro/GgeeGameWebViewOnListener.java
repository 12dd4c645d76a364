package com.norratro;

/**
 * ゲーム画面でのjavascript呼び出し依頼イベントを処理するためのリスナー.
 */
public abstract interface GgeeGameWebViewOnListener {

	/**
	 * ゲーム終了イベント.
	 * <p>
	 * Activityは閉じない.
	 */
	public abstract void onGameFinish();

	/**
	 * ゲーム終了ダイアログ表示イベント.
	 * <p>
	 * Activityは閉じない.
	 */
	public abstract void onGameFinishDialog();

	/**
	 * アプリ内課金処理の完了イベント.
	 * <p>
	 * アプリケーションに対して、付与されるアイテムを渡すので、 アプリケーション内で課金処理の成功時の処理をする。
	 *
	 * @param itemId アプリ内課金の商品ID.
	 */
	public abstract void onPurchaseSuccess(String itemId);
}
