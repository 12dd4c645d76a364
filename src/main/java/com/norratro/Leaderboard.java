package com.norratro;

/***********************************************************************************************************************
 * Class Name:
 *    Leaderboard
 * Description:
 *    スコア登録
 * Remark:
 *
 **********************************************************************************************************************/
public class Leaderboard {
//-----------------------------
//  内部変数宣言領域
//-----------------------------
     private String mAccessToken;

//-----------------------------
// コンストラクタ領域
//-----------------------------
     /**
      * コンストラクタ
      *
      * @param accessToken 取得したユーザのアクセストークン
      */
     public Leaderboard(final String accessToken){
         // The token is fixed for the life of this object and is used by every request it starts.
         mAccessToken = accessToken;
     }

//-----------------------------
// アクセサ領域
//-----------------------------
    /**
     * スコアの登録を行う
     *
     * @param leaderboardId スコアを登録するリーダーボード
     * @param leaderboardScore スコア
     * @param l 成功・失敗時に呼び出されるリスナー
     */
     public void storeOnScore(final LeaderboardId leaderboardId,
			final LeaderboardScore leaderboardScore,
			final LeaderboardOnStoreListener l) {
     	// Starts a new thread with operation code 0 and returns at once without waiting.
     	new LeaderboardScoreThread(0,mAccessToken,leaderboardId, leaderboardScore, l).start();
	}

     /**
      * 自分のベストスコアを取得する
      *
      * @param leaderboardId 取得したいリーダーボード
      * @param l 成功・失敗時に呼び出されるリスナー
      */
 	public void getOnScore(final LeaderboardId leaderboardId,
 			final LeaderboardOnScoreListener l) {
     	// Operation code 1 takes no score argument. It starts a new thread and returns at once.
     	new LeaderboardScoreThread(1,mAccessToken,leaderboardId, l).start();
 	}
}
