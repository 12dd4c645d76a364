package com.norratro;

/**
 * {@link GgeeLeaderboard}の通信結果を受け取るリスナーです。
 * <p>
 * Result codes: 0 success, -1 server error (5xx), -5 bad argument, -6 network error, -9 HTTP 490,
 * -32768 other.
 */
public interface GgeeLeaderboardListener {

	/**
	 * スコア送信の結果.
	 *
	 * @param result result code
	 */
	public void onSubmitScoreResult(int result);

	/**
	 * 順位表取得の結果.
	 *
	 * @param result result code
	 * @param scoreTable 順位表 (null on failure)
	 */
	public void onGetScoresResult(int result, GgeeLeaderboardScoreTable scoreTable);
}
