/*
 * Wraps one leaderboard query response. The first element of the JSON entry array supplies the
 * caller's own row and, for any period other than all-time, the reset time. For any selecter other
 * than SELF it also supplies the list of rows, each parsed by GgeeLeaderboardScore. The
 * constructor logs and swallows errors, so callers must allow for a null self score, list and
 * reset time.
 */
package com.norratro;

import com.norratro.utils.android.RuntimeLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * <h3>順位表のデータを格納するクラスです。</h3>
 * <br>
 * {@link GgeeLeaderboard}でスコアを取得すると、スコアはこのクラスの形で返されます。
 * 詳しくはGgeeLeaderboardを参照してください。<br />
 */
public class GgeeLeaderboardScoreTable {

	private static final String JSON_NAME_SCORE_LIST = "items";
	private static final String JSON_NAME_PLAYER_SCORE = "playerScore";
	private static final String JSON_NAME_RESET_TIME = "resetTime";

	/**
	 * 対象スコア
	 */
	private GgeeLeaderboardScore mSelfScore = null;

	/**
	 * スコアリスト
	 */
	private List<GgeeLeaderboardScore> mScoreList = null;

	/**
	 * リセット時刻
	 */
	private Calendar mResetTime = null;

	/**
	 * セレクター種類
	 */
	private int mSelecter;
	/**
	 *  順位表の期間種類
	 */
	private int mPeriod;

	/**
	 * コンストラクタ
	 * 内部で利用しています。
	 * サーバーからの値を渡して下さい。
	 * @param jsonString
	 *            Json Table String
	 * @param selecterType
	 *            Selecter type.
	 * @param periodType
	 *            Period type.
	 */
	public GgeeLeaderboardScoreTable(String jsonString, int selecterType,
			int periodType) {
		RuntimeLog.v("GgeeLeaderboardScoreTable( " + jsonString + " , "
			+ selecterType + " , " + periodType + " )");
		// A null string returns before the selecter and period are stored, so both getters then
		// return 0.
		if (jsonString == null) {
			RuntimeLog.e("ScoreTable Json error");
			return;
		}

		// Stored before parsing so the type getters stay valid even if the JSON is malformed.
		mSelecter = selecterType;
		mPeriod = periodType;

		try {
			JSONObject json = new JSONObject(jsonString);
			JSONObject entry = json.getJSONArray("entry").getJSONObject(0);
			if (mPeriod != GgeeLeaderboard.PERIOD_TYPE_ALL_TIME) {
				// Any period other than ALL_TIME needs resetTime; if it is missing the exception
				// also skips the player score and the list.
				Long resetTime = entry.getLong(JSON_NAME_RESET_TIME);
				mResetTime = Calendar.getInstance();
				mResetTime.setTimeInMillis(resetTime * 1000L);
			}

			String playerScoreJson = entry.getJSONObject(JSON_NAME_PLAYER_SCORE)
					.toString();
			mSelfScore = new GgeeLeaderboardScore(playerScoreJson);

			if (mSelecter != GgeeLeaderboard.SELECTER_TYPE_SELF) {
				JSONArray scoreList = entry.getJSONArray(JSON_NAME_SCORE_LIST);
				// An empty items array leaves mScoreList null rather than empty, so getScoreList
				// returns null and getScoreListCnt 0.
				if (scoreList.length() > 0) {
					mScoreList = new ArrayList<GgeeLeaderboardScore>();
					for (int i = 0; i < scoreList.length(); i++) {
						JSONObject score = scoreList.getJSONObject(i);
						mScoreList.add(new GgeeLeaderboardScore(score
								.toString()));
					}
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("ScoreTable Json format error", e);
		}
	}

	/**
	 * セレクター種類を取得する
	 * @return セレクター種類
	 */
	public int getSelecterType() {
		return mSelecter;
	}

	/**
	 * 期間種類を取得する
	 * @return 期間種類
	 */
	public int getPeriodType() {
		return mPeriod;
	}

	/**
	 * 自身のランキングを取得する
	 * @return 対象スコアオブジェクト
	 */
	public GgeeLeaderboardScore getSelfScore() {
		return mSelfScore;
	}

	/**
	 * 取得されたGgeeLeaderboardScoreオブジェクトのリストを取得する。
	 * スコアが無い場合は、nullが返却される。
	 * @return スコアリスト
	 */
	public List<GgeeLeaderboardScore> getScoreList() {
		return mScoreList;
	}

	/**
	 * 指定位置のGgeeLeaderboardScoreを返します。
	 * スコアリストが無い場合は、nullを返します。
	 *
	 * @param index
	 *            リスト内の位置
	 * @return
	 * 対象とするGgeeLeaderboardScoreオブジェクト。リストが無い場合はnull。
	 */
	public GgeeLeaderboardScore getScore(int index) {
		// When a list is present, an out-of-range index throws IndexOutOfBoundsException from
		// ArrayList.get.
		return mScoreList != null ? mScoreList.get(index) : null;
	}

	/**
	 * スコア数を返します。
	 * スコアリストが無い場合は、0が返却される。
	 *
	 * @return スコア数
	 */
	public int getScoreListCnt() {
		return mScoreList != null ? mScoreList.size() : 0;
	}

	/**
	 * テーブルのリセット時刻を返します。リセットを行わない場合は、nullが返却されます。
	 * @return リセット時間 or nullが返却
	 */
	public Calendar getResetTime() {
		// Null for all-time tables or when the reset time could not be read.
		return mResetTime;
	}
}
