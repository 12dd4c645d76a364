package com.norratro.ticket;

/**
 * ゲームデータ(RPK)の状態を RpkController から受け取るリスナー群
 */
public interface GameDataListener {

	/**
	 * ロード結果のリスナー
	 */
	public interface OnloadUrlListener {
		/**
		 * @param type 0:ゲーム開始 1:メニュー表示 2:更新エラー 3:キャンセル
		 */
		public void onLoadUrl(int type);
	}

	/**
	 * ダウンロードのリスナー
	 */
	public interface DownloadListener {
	}

	/**
	 * 進捗のリスナー
	 */
	public interface ProgressListener {
	}
}
