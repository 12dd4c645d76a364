/*
 * Holds one leaderboard row built from a server JSON object: identity, thumbnail URLs of several
 * sizes, and, unless the row is flagged noData, rank, score and update time. The constructor
 * catches every parsing exception and logs it, leaving fields not yet read at their defaults. The
 * getThumbnailImage variants pick a URL, either the default or one chosen by size code as in
 * getThumbnailUrl(int), and hand it to a new ThumbnailTask after rejecting a null listener.
 */
package com.norratro;

import com.norratro.utils.android.RuntimeLog;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * <h3>順位表の各項目を格納するクラスです。</h3>
 * <br>
 * {@link GgeeLeaderboard}でスコアを取得すると、スコアはこのクラスの形で返されます。
 * 詳しくはGgeeLeaderboardを参照してください。<br />
 */
public class GgeeLeaderboardScore {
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
	private static final String JSON_NAME_NO_DATA = "noData";
	private static final String JSON_NAME_RANK = "rank";
	private static final String JSON_NAME_FORMATTED_RANK = "formattedRank";
	private static final String JSON_NAME_SCORE = "score";
	private static final String JSON_NAME_FORMATTED_SCORE = "formattedScore";
	/**
	 * updatedTime is in seconds since the epoch and is converted to milliseconds when read.
	 */
	private static final String JSON_NAME_UPDATE_TIME = "updatedTime";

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
	 * noDataフラグ
	 */
	private boolean mNoData = false;
	/**
	 * 取得結果の順位
	 */
	private int mRank;
	/**
	 * 取得結果の整形した順位
	 */
	private String mRankFormatted;
	/**
	 * 取得結果のスコア
	 */
	private long mScore;
	/**
	 * 取得結果の整形したスコア
	 */
	private String mScoreFormatted;
	/**
	 * スコア送信時間
	 */
	private Calendar mUpdateTime;

	/**
	 * コンストラクタ
	 * 内部で利用しています。
	 * サーバーからの値を渡して下さい。
	 * @param jsonString
	 *            スコアのJSON.
	 */
	public GgeeLeaderboardScore(String jsonString) {
		RuntimeLog.v("GgeeLeaderboardScore( " + jsonString + " )");
		try {
			JSONObject json = new JSONObject(jsonString);
			// id, nickname and thumbnailUrl are required: a missing one throws JSONException,
			// caught below, so every later field stays null, 0 or false.
			mUid = json.getString(JSON_NAME_ID);
			mNickname = json.getString(JSON_NAME_NICKNAME);
			mThumbnailUrl = json.getString(JSON_NAME_THUMBNAIL_URL);
			// The sized thumbnail URLs are optional; isNull is true both for an absent key and for
			// a JSON null, so either leaves the field null.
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
			if (!json.isNull(JSON_NAME_NO_DATA)) {
				mNoData = json.getBoolean(JSON_NAME_NO_DATA); // noDataフラグ
			}
			// With noData true, rank, score and update time are never read, so getRank and
			// getScore return 0 and the formatted strings and time return null.
			if (!mNoData) { // noDataがtrueのときはスキップ
				mRank = json.getInt(JSON_NAME_RANK);
				mRankFormatted = json.getString(JSON_NAME_FORMATTED_RANK);
				mScore = json.getLong(JSON_NAME_SCORE);
				mScoreFormatted = json.getString(JSON_NAME_FORMATTED_SCORE);
				if (!json.isNull(JSON_NAME_UPDATE_TIME)) {
					// The server sends seconds; multiplying by 1000L gives milliseconds (90
					// becomes 90000), and the Calendar uses the device's default time zone.
					Long updatedTime = json.getLong(JSON_NAME_UPDATE_TIME);
					mUpdateTime = Calendar.getInstance();
					mUpdateTime.setTimeInMillis(updatedTime * 1000L);
				}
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
	 *
	 * @return Nick name.
	 */
	public String getNickname() {
		return mNickname;
	}

	/**
	 * プレイヤーのサムネイル画像URLを返します。
	 * @return URL of thumbnail image.
	 */
	public String getThumbnailUrl() {
		return mThumbnailUrl;
	}

	/**
	 * プレイヤーのサムネイル画像をListenerで渡します。
	 * APIの実行は別スレッドで非同期に実行されます。
	 * @param listener  Listener
	 */
	public void getThumbnailImage(GgeeGetThumbnailImageListener listener) {
		// A null listener is rejected before any thread is started.
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		ThumbnailTask task = new ThumbnailTask(
				0,
				listener,
				mThumbnailUrl);
		task.start();
	}

	/**
	 * プレイヤーのサムネイル画像URLを返します。
	 * @param thumbnailType - This value is thumbnail image type.
	 *             THUMBNAIL_SIZE_DEFAULT, THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_SMALL_LONG, THUMBNAIL_SIZE_MEDIUM, THUMBNAIL_SIZE_LARGE is available.
	 * @return URL of thumbnail image. Unknown type returns null.
	 */
	public String getThumbnailUrl(int thumbnailType) {
		String url = null;
		// These size codes run from 1 to 5, with 1 as the default URL, unlike GgeeLeaderboard's
		// GET_SCORE_FIELDS codes, where 1 means small; any other value returns null.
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
		// A size whose key was absent from the JSON also yields null.
		return url;
	}

	/**
	 * プレイヤーのサムネイル画像をListenerで渡します。
	 * APIの実行は別スレッドで非同期に実行されます。
	 * @param thumbnailType - This value is thumbnail image type.
	 *             THUMBNAIL_SIZE_DEFAULT, THUMBNAIL_SIZE_SMALL, THUMBNAIL_SIZE_SMALL_LONG, THUMBNAIL_SIZE_MEDIUM, THUMBNAIL_SIZE_LARGE is available.
	 * @param listener  Listener
	 */
	public void getThumbnailImage(int thumbnailType,
			GgeeGetThumbnailImageListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException();
		}
		// Same selection as getThumbnailUrl(int); an unknown type or a missing size leaves url
		// null, and that null is still passed to the task.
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

	/**
	 * スコアが存在しないかどうかを表します。
	 * @return スコアが存在しない場合true.
	 */
	public boolean getNoDataFlag() {
		// True only when the server JSON carried noData true, in which case rank and score are
		// unset.
		return mNoData;
	}

	/**
	 * 取得結果の順位が示されます。
	 * @return 順位
	 */
	public int getRank() {
		// 0 when noData is set or parsing stopped before the rank.
		return mRank;
	}

	/**
	 * 取得結果の整形したランキングを取得する
	 * @return 整形したランキング
	 */
	public String getRankFormatted() {
		return mRankFormatted;
	}

	/**
	 * 取得結果のスコアを取得します。
	 * @return 対象スコア。
	 */
	public long getScore() {
		return mScore;
	}

	/**
	 * 取得結果の整形したスコアを取得する
	 * @return 整形後のスコア
	 */
	public String getScoreFormatted() {
		return mScoreFormatted;
	}

	/**
	 * スコアの送信時間を取得する。
	 * @return The updateTime is Score Being SendTime.
	 */
	public Calendar getUpdateTime() {
		// Null when the row has noData or no updatedTime.
		return mUpdateTime;
	}
}
