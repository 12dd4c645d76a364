/*
 * One static call that runs the account withdrawal on a new thread and hands the outcome back to
 * the main thread.
 */
package com.norratro.kakao;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.norratro.kakao.account.KakaoAccountApi;
import com.norratro.kakao.account.KakaoClientHolder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;

/**
 * kakao連携APIクラスです。
 */
public final class GgeeKakaoApi implements noSdkProguardInterface {

	/**
	 * ゲーム登録解除の結果を受け取るリスナーです。
	 */
	public interface GgeeKakaoUnregisterListener {
		/**
		 * @param result 解除できた場合は「true」
		 */
		public void onResult(boolean result);
	}

	/**
	 * ゲームの登録を解除します。
	 * <p>
	 * Withdraws the user from the game on the account server, then drops the stored Kakao tokens
	 * whatever the server answered, so the next start signs in again. Returns at once; the listener
	 * (may be null) is called on the main thread.
	 *
	 * @param context Context
	 * @param listener リスナー
	 */
	public static void gameUnregister(final Context context, final GgeeKakaoUnregisterListener listener) {
		// The application context, so the thread does not keep an activity alive.
		final Context appContext = context.getApplicationContext();
		// Bound to the main looper whichever thread the caller is on.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs on the new thread, off the main thread.
				final boolean result = KakaoAccountApi.resign(appContext);
				RuntimeLog.d("gameUnregister result:" + result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Tokens are cleared on the main thread before the listener runs, so the
						// listener already finds them gone, whether result is true or false.
						KakaoClientHolder.getKakao(appContext).setTokens(null, null);
						if (listener != null) {
							listener.onResult(result);
						}
					}
				});
			}
		}).start();
	}
}
