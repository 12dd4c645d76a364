package com.norratro;

import java.util.List;

/**
 * <h3>プレイしていない友達の取得、招待の実装を支援するクラスです。</h3>
 */
public class GgeeInvite {
	/**
	 * 取得対象の画像タイプ: 小サイズ。
	 */
	public final static int GET_INVITE_FIELDS_THUMBNAIL_SMALL = 1;

	/**
	 * 取得対象の画像タイプ: 小(縦長)サイズ。
	 */
	public final static int GET_INVITE_FIELDS_THUMBNAIL_SMALL_LONG = 2;

	/**
	 * 取得対象の画像タイプ: 中サイズ。
	 */
	public final static int GET_INVITE_FIELDS_THUMBNAIL_MEDIUM = 3;

	/**
	 * 取得対象の画像タイプ: 大サイズ。
	 */
	public final static int GET_INVITE_FIELDS_THUMBNAIL_LARGE = 4;

	/**
	 * Facebook SNS type
	 */
	public final static int SNS_TYPE_FACEBOOK = 1;

	/**
	 * Line SNS type
	 */
	public final static int SNS_TYPE_LINE = 2;

	/**
	 * Twitter SNS type
	 */
	public final static int SNS_TYPE_TWITTER = 3;

	/**
	 * Read when each request starts, so setListener affects only later calls.
	 */
	private GgeeInviteListener mListener = null;

	/**
	 * 通信結果をコールバックするリスナを登録します。
	 *
	 *  @param listener Listener
	 */
	public void setListener(GgeeInviteListener listener) {
		mListener = listener;
	}

	/**
	 *
	 * プレイしていない友達情報一覧を取得します。<br />
	 * 結果は登録したリスナで受け取ります。
	 *
	 * @param limit  リクエスト数
	 * @param offset  リクエストのオフセット数
	 * @param fields 取得対象の画像タイプ
	 *
	 */
	public void getNotPlayFriends(int limit, int offset, List<Integer> fields) {
		// Request kind 1 of the three FriendsTask kinds used here (2 invite, 3 info). Takes limit
		// before offset, the reverse of GgeeLeaderboard.getScores.
		FriendsTask task = new FriendsTask(
				1,
				mListener,
				offset,
				limit,
				fields);
		// Returns without waiting; the result arrives through the listener.
		task.start();
	}

	/**
	 *
	 * 招待を友達に送ります。<br />
	 * 結果は登録したリスナで受け取ります。
	 *
	 * @param message リクエストに表示させるメッセージ
	 * @param targetIds　リクエストを送る友達を指定します。
	 *
	 */
	public void sendInvitesionToFriends(String message, List<GgeeInviteFriendInfo> targetIds) {
		FriendsTask task = new FriendsTask(
				2,
				mListener,
				message,
				targetIds);
		task.start();
	}

	/**
	 *
	 * 招待情報をリクエストします。<br />
	 * 結果は登録したリスナで受け取ります。
	 *
	 * @param snsType SNS type
	 */
	public void requestInfo(int snsType) {
		FriendsTask task = new FriendsTask(
				3,
				mListener,
				snsType);
		task.start();
	}
}
