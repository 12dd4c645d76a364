package com.norratro;

import java.util.List;

/**
 * <h3>ゲーム内の順位表アイテムを取得するクラスです。</h3>
 * <p/>
 * 使用方法：<br />
 * <br />
 * 1.setListenerでコールバックを取得するクラスを設定します。<br />
 * 2.submitScoreメソッドでユーザーのスコアを送信します。<br />
 * 3.getScoresメソッドでスコアを取得します。<br />
 */
public class GgeeLeaderboard {
	/**
	 * 自分自身のスコアを取得する。
	 */
	public final static int SELECTER_TYPE_SELF = 1;
	/**
	 * フレンド一覧を取得する。
	 */
	public final static int SELECTER_TYPE_FRIEND = 2;
	/**
	 * 全体一覧を取得する。
	 */
	public final static int SELECTER_TYPE_ALL = 3;
	/**
	 * 日毎のスコア順位表。
	 */
	public final static int PERIOD_TYPE_DAILY = 1;
	/**
	 * 週毎のスコア順位表。
	 */
	public final static int PERIOD_TYPE_WEEKLY = 2;
	/**
	 * 全期間のスコア順位表。
	 */
	public final static int PERIOD_TYPE_ALL_TIME = 3;
	/**
	 * 取得対象: サムネイル小サイズ。
	 */
	public final static int GET_SCORE_FIELDS_THUMBNAIL_SMALL = 1;
	/**
	 * 取得対象: サムネイル小(縦長)サイズ。
	 */
	public final static int GET_SCORE_FIELDS_THUMBNAIL_SMALL_LONG = 2;
	/**
	 * 取得対象: サムネイル中サイズ。
	 */
	public final static int GET_SCORE_FIELDS_THUMBNAIL_MEDIUM = 3;
	/**
	 * 取得対象: サムネイル大サイズ。
	 */
	public final static int GET_SCORE_FIELDS_THUMBNAIL_LARGE = 4;
	/**
	 * 取得対象: 更新時刻。
	 */
	public final static int GET_SCORE_FIELDS_UPDATE_TIME = 5;

	/**
	 * Read when each call starts, so setListener affects only later calls.
	 */
	private GgeeLeaderboardListener mListener = null;

	/**
	 * 通信結果をコールバックするリスナを登録します。
	 *
	 *  @param listener Listener
	 */
	public void setListener(GgeeLeaderboardListener listener) {
		mListener = listener;
	}

	/**
	 *
	 * ユーザーのスコアを送信します。<br />
	 * 結果は登録したリスナで受け取ります。
	 *
	 * @param leaderboardId 送信先のリーダーボードID
	 * @param score  ユーザーの取得したスコア
	 */
	public void submitScore(String leaderboardId, long score) {
		// Each call starts its own thread and returns without waiting; results come through the
		// listener.
		LeaderboardThread thread = new LeaderboardThread(
				0,
				mListener,
				leaderboardId,
				score);
		thread.start();
	}

	/**
	 *
	 * スコアを取得します。<br />
	 * 結果は登録したリスナで受け取ります。
	 *
	 * @param leaderboardId 取得するリーダーボードID
	 * @param selecter  取得対象のセレクター
	 * @param period  順位表の期間
	 * @param offset  リクエストのオフセット数
	 * @param limit リクエスト数
	 * @param fields　取得対象のフィールド
	 *
	 */
	public void getScores(
			String leaderboardId,
			int selecter,
			int period,
			int offset,
			int limit,
			List<Integer> fields) {
		// offset comes before limit here, while GgeeInvite.getNotPlayFriends takes them the other
		// way round. GET_SCORE_FIELDS_* numbers also differ from
		// GgeeLeaderboardScore.THUMBNAIL_SIZE_* (SMALL is 1 here, 2 there).
		LeaderboardThread thread = new LeaderboardThread(
				1,
				mListener,
				leaderboardId,
				selecter,
				period,
                offset,
                limit,
				fields);
		thread.start();
	}
}
