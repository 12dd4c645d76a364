package com.norratro;

/**
 * {@link Leaderboard#getOnScore}の結果を受け取るリスナー.
 */
public interface LeaderboardOnScoreListener {

	/**
	 * 取得成功.
	 *
	 * @param allCount ランキング全体数
	 * @param rank 順位
	 * @param count scores の件数
	 * @param scores 取得したスコア
	 */
	public void onSuccess(long allCount, int rank, int count, LeaderboardScore[] scores);

	/**
	 * 取得失敗.
	 *
	 * @param result HTTP status code, or -1 on a failed request
	 */
	public void onFailure(int result);
}
