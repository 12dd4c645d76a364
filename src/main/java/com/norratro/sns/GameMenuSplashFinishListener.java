package com.norratro.sns;

/**
 * スプラッシュ画面終了時のイベントを受け取るリスナ
 */
public interface GameMenuSplashFinishListener {
    /**
     * スプラッシュの演出が終わり、フェードアウトが始まる時に呼ばれる
     */
    public void onFinish();
}
