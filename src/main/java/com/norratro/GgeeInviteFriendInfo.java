package com.norratro;

import com.norratro.utils.android.RuntimeLog;

import org.json.JSONObject;

/**
 * <h3>友達の情報を格納するクラスです。</h3>
 * <br>
 * 友達一覧を取得すると、一覧は、{@link GgeeInviteFriendInfo}の形で返されます。
 * <br />
 * getterで、またはgetThumbnailImageを呼び出すことで入手できます。 {@link GgeeGetThumbnailImageListener}
 * を参照してください。
 */
public class GgeeInviteFriendInfo {
	/** サムネイル標準サイズを意味します。 */
	public static final int THUMBNAIL_SIZE_DEFAULT = 1;

	/** サムネイル小サイズを意味します。 */
	public static final int THUMBNAIL_SIZE_SMALL = 2;

	/** サムネイル小(縦長)サイズを意味します。 */
	public static final int THUMBNAIL_SIZE_SMALL_LONG = 3;

	/** サムネイル中サイズを意味します。 */
	public static final int THUMBNAIL_SIZE_MEDIUM = 4;

	/** サムネイル大サイズを意味します。 */
	public static final int THUMBNAIL_SIZE_LARGE = 5;

	// JSON key
	private static final String JSON_NAME_ID = "id";
	private static final String JSON_NAME_NICKNAME = "nickname";
	private static final String JSON_NAME_THUMBNAIL_URL = "thumbnailUrl";
	private static final String JSON_NAME_THUMBNAIL_URL_SMALL = "thumbnailUrlSmall";
	private static final String JSON_NAME_THUMBNAIL_URL_SMALL_L = "thumbnailUrlSmallLong";
	private static final String JSON_NAME_THUMBNAIL_URL_MEDIUM = "thumbnailUrlMedium";
	private static final String JSON_NAME_THUMBNAIL_URL_LARGE = "thumbnailUrlLarge";

	/**
	 * ユーザー識別子
	 */
	private String mUid;
	/**
	 * ユーザー表示名
	 */
	private String mNickname;
	/**
	 * サムネイル標準サイズURL
	 */
	private String mThumbnailUrl;
	/**
	 * サムネイル小サイズURL
	 */
	private String mThumbnailUrlSmall;
	/**
	 * サムネイル小サイズ(縦長)URL
	 */
	private String mThumbnailUrlSmallLong;
	/**
	 * サムネイル中サイズURL
	 */
	private String mThumbnailUrlMedium;
	/**
	 * サムネイル大サイズURL
	 */
	private String mThumbnailUrlLarge;

	/**
	 * コンストラクタ
	 * 内部で利用しています。
	 * サーバーからの値を渡して下さい。
	 * @param jsonString
	 *             The JSON should have friend's information set.
	 */
	public GgeeInviteFriendInfo(String jsonString) {
		// id, nickname and thumbnailUrl are required. A missing one throws, which is logged, and
		// that field and all later ones stay null. The object is still built.
		RuntimeLog.v("GgeeInviteFriendInfo( " + jsonString + " )");
		try {
			JSONObject json = new JSONObject(jsonString);
			mUid = json.getString(JSON_NAME_ID);
			mNickname = json.getString(JSON_NAME_NICKNAME);
			mThumbnailUrl = json.getString(JSON_NAME_THUMBNAIL_URL);
			// isNull is true for a missing key or a JSON null, so absent sizes stay null without
			// an error.
			if (!json.isNull(JSON_NAME_THUMBNAIL_URL_SMALL)) {
				mThumbnailUrlSmall = json.getString(JSON_NAME_THUMBNAIL_URL_SMALL);
			}
			if (!json.isNull(JSON_NAME_THUMBNAIL_URL_SMALL_L)) {
				mThumbnailUrlSmallLong = json.getString(JSON_NAME_THUMBNAIL_URL_SMALL_L);
			}
			if (!json.isNull(JSON_NAME_THUMBNAIL_URL_MEDIUM)) {
				mThumbnailUrlMedium = json.getString(JSON_NAME_THUMBNAIL_URL_MEDIUM);
			}
			if (!json.isNull(JSON_NAME_THUMBNAIL_URL_LARGE)) {
				mThumbnailUrlLarge = json.getString(JSON_NAME_THUMBNAIL_URL_LARGE);
			}
		} catch (Exception e) {
			RuntimeLog.e("Score Json format error", e);
		}
	}

	/**
	 * プレイヤーのuidを返します。
	 * @return UID.
	 */
	public String getUid() {
		return mUid;
	}

	/**
	 * プレイヤーのニックネームを返します。
	 * @return Nick name.
	 */
	public String getNickname() {
		return mNickname;
	}

	/**
	 * プレイヤーのサムネイル画像URLを返します。
	 *
	 * @return URL of thumbnail image.
	 */
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	/**
	 * プレイヤーのサムネイル画像をListenerで渡します。
	 * APIの実行は別スレッドで非同期に実行されます。
	 *
	 * @param listener  Listener
	 */
	public void getThumbnailImage(GgeeGetThumbnailImageListener listener) {
		// Checked before any task starts, so a null listener fails in the caller's thread.
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		// Uses the default-size URL, which is null if the JSON lacked it.
		ThumbnailTask task = new ThumbnailTask(
				0,
				listener,
				mThumbnailUrl);
		task.start();
	}

	/**
	 * プレイヤーのサムネイル画像URLを返します。
	 *
	 * @param thumbnailType - This value is thumbnail image type.
	 *             THUMBNAIL_SIZE_DEFAULT, THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_SMALL_LONG, THUMBNAIL_SIZE_MEDIUM, THUMBNAIL_SIZE_LARGE is available.
	 * @return URL of thumbnail image. Unknown type returns null.
	 */
	public String getThumbnailUrl(int thumbnailType) {
		// These THUMBNAIL_SIZE_* values are one above the matching
		// GgeeInvite.GET_INVITE_FIELDS_THUMBNAIL_* values (SMALL is 2 here, 1 there), so do not
		// pass one for the other. Unknown types and sizes absent from the JSON both give null.
		String url = null;
		switch (thumbnailType) {
		case THUMBNAIL_SIZE_DEFAULT:
			url = mThumbnailUrl;
			break;
		case THUMBNAIL_SIZE_SMALL:
			url = mThumbnailUrlSmall;
			break;
		case THUMBNAIL_SIZE_SMALL_LONG:
			url = mThumbnailUrlSmallLong;
			break;
		case THUMBNAIL_SIZE_MEDIUM:
			url = mThumbnailUrlMedium;
			break;
		case THUMBNAIL_SIZE_LARGE:
			url = mThumbnailUrlLarge;
			break;
		default: // NOP
			break;
		}
		return url;
	}

	/**
	 * プレイヤーのサムネイル画像をListenerで渡します。
	 * APIの実行は別スレッドで非同期に実行されます。
	 *
	 * @param thumbnailType - This value is thumbnail image type.
	 *             THUMBNAIL_SIZE_DEFAULT, THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_SMALL_LONG, THUMBNAIL_SIZE_MEDIUM, THUMBNAIL_SIZE_LARGE is available.
	 * @param listener  Listener
	 */
	public void getThumbnailImage(int thumbnailType,
			GgeeGetThumbnailImageListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		// Same mapping as getThumbnailUrl(int); keep the two in step. An unknown type or absent
		// size passes a null URL to the task.
		String url = null;
		switch (thumbnailType) {
		case THUMBNAIL_SIZE_DEFAULT:
			url = mThumbnailUrl;
			break;
		case THUMBNAIL_SIZE_SMALL:
			url = mThumbnailUrlSmall;
			break;
		case THUMBNAIL_SIZE_SMALL_LONG:
			url = mThumbnailUrlSmallLong;
			break;
		case THUMBNAIL_SIZE_MEDIUM:
			url = mThumbnailUrlMedium;
			break;
		case THUMBNAIL_SIZE_LARGE:
			url = mThumbnailUrlLarge;
			break;
		default: // NOP
			break;
		}
		ThumbnailTask task = new ThumbnailTask(
				0,
				listener,
				url);
		task.start();
	}
}
