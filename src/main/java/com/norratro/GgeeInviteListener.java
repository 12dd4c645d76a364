package com.norratro;

import java.util.List;

/**
 * {@link GgeeInvite}の通信結果を受け取るリスナーです。
 * <p>
 * Result codes: 0 success, -1 server error (5xx), -5 bad argument, -6 network error, -32768 other.
 */
public interface GgeeInviteListener {

	/**
	 * プレイしていない友達情報一覧の取得結果.
	 *
	 * @param result result code
	 * @param friends 友達情報一覧 (null on failure)
	 * @param count 友達情報の件数
	 */
	public void onGetNotPlayFriendsResult(int result, List<GgeeInviteFriendInfo> friends, int count);

	/**
	 * 招待送信の結果.
	 *
	 * @param result result code
	 */
	public void onSendInvitesionToFriendsResult(int result);

	/**
	 * 招待情報の取得結果.
	 *
	 * @param result result code
	 * @param info 招待情報 (null on failure)
	 */
	public void onRequestInfoResult(int result, GgeeInviteInfo info);
}
