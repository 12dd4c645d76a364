package com.norratro;

/**
 * ユーザー情報取得の結果を受け取るリスナー.
 * <p>
 * Called on the thread that started the request.
 */
public interface GgeeUserOnUserListener {

	/**
	 * 取得成功.
	 *
	 * @param startIndex 取得を開始したインデックス (0 for a single user)
	 * @param totalResults 全件数
	 * @param users 取得したユーザー
	 */
	public void onSuccess(int startIndex, int totalResults, GgeeUser[] users);

	/**
	 * 取得失敗.
	 *
	 * @param result HTTP status code, or -1 on a failed request
	 */
	public void onFailure(int result);
}
