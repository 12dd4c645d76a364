package com.norratro;

/**
 * {@link Leaderboard#storeOnScore}の結果を受け取るリスナー.
 */
public interface LeaderboardOnStoreListener {

	/**
	 * 登録成功.
	 */
	public void onSuccess();

	/**
	 * 登録失敗.
	 *
	 * @param result HTTP status code, or -1 on a failed request
	 */
	public void onFailure(int result);
}
