/*
 * Shows another app's web game for a limited time that is kept across launches. onCreate() checks
 * the region and app id, loads the saved time left and builds the web view. onResume() starts the
 * clock and a once-a-second tick on the main-thread handler, and onPause() folds the elapsed time
 * into the saved value. endTrial() saves zero and shows a closing dialog. mRemainingMs and
 * mResumedAt together give the time left at any moment.
 */
package com.norratro.webgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.norratro.service.PackageResource;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.sns.SocialGameWebView;
import com.norratro.utils.android.DialogUtil;
import com.norratro.utils.android.RuntimeLog;

/**
 * 体験版Webゲーム画面.
 * <p>
 * Plays another app's social web game ("appid" extra) for a limited time, in services 1, 6, 11
 * and 12 only. The time left is kept per app id and counts only while the game is shown, so
 * closing and reopening the trial does not restart it; once it is used up the trial does not
 * start again. Purchases from the game are refused.
 */
public class TrialActivity extends Activity {

	/** 体験できる時間. */
	private static final long TRIAL_TIME_MS = 5 * 60 * 1000L;

	/** 残り時間の保存先. */
	private static final String PREF_FILE = "ggee_trial";

	/** 残り時間表示の更新間隔. */
	private static final long TICK_MS = 1000L;

	/**
	 * Also the preference key under which this app's remaining time is stored.
	 */
	private String mAppId;

	/** 最後に表示を再開した時点の残り時間. */
	private long mRemainingMs;

	/** 最後に表示を再開した時刻 (0 は停止中). */
	private long mResumedAt = 0;

	/**
	 * Set by endTrial(), so that onResume() does not restart the clock for an ended trial.
	 */
	private boolean mFinished = false;

	private TextView mHeader;

	private TrialWebView mWebView;

	/** ゲーム画面からの通知. */
	private final Handler mGameHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			RuntimeLog.d("TrialActivity handleMessage what:" + msg.what);
			// Message codes come from the game web view: one shows the purchase-refused toast, two
			// others close the screen, and any other code is ignored.
			switch (msg.what) {
			case 458753:
				Toast.makeText(TrialActivity.this, getString(string("ggee_ticket_trial_game_purchase_not_support")),
						Toast.LENGTH_LONG).show();
				break;
			case 6:
			case 393217:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/** 残り時間の更新. */
	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			// Runs on the main looper through mGameHandler and reschedules itself, so only
			// removeCallbacks in onPause() or onDestroy() stops it.
			long remaining = remainingMs();
			if (remaining <= 0) {
				endTrial();
				return;
			}
			// Rounds up to whole seconds, so a positive remainder never shows as zero: 61500 ms
			// gives 62 s, shown as 1 minute and 2 seconds, and 1 ms shows 1 second.
			long seconds = (remaining + 999) / 1000;
			mHeader.setText(getString(string("ggee_trial_time_minute"), seconds / 60) + " "
					+ getString(string("ggee_trial_time_second"), seconds % 60));
			mGameHandler.postDelayed(this, TICK_MS);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mAppId = getIntent().getStringExtra("appid");
		RuntimeLog.d("TrialActivity appid:" + mAppId + " alarm:" + getIntent().getBooleanExtra("alarm", false));

		int region = ServiceManager.getInstance().getRegion();
		// Closes with a not-supported message when the region is not one of the four listed, the
		// app id is missing or empty, or it names this app itself.
		if ((region != 1 && region != 6 && region != 11 && region != 12)
				|| mAppId == null || mAppId.length() == 0
				|| mAppId.equals(ServiceManager.getInstance().getAppId())) {
			// Returning here leaves mWebView null, which onResume(), onPause() and onDestroy()
			// check before they touch the game.
			closeWithMessage("ggee_ticket_trial_game_not_support");
			return;
		}
		// An app id with no saved value gets the full 300000 ms; a saved 0 means its trial is used
		// up.
		mRemainingMs = prefs().getLong(mAppId, TRIAL_TIME_MS);
		if (mRemainingMs <= 0) {
			closeWithMessage("ggee_ticket_trial_game_next_gameplay");
			return;
		}

		setContentView(PackageResource.getInstance().getIdentifier("layout", "ggee_webgame"));
		mHeader = (TextView) findViewById(id("ggee_webgame_header"));
		findViewById(id("ggee_webgame_close_button")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The first URL is the social game endpoint with the app id appended.
		mWebView = new TrialWebView(this, ServiceEndpoints.getInstance().getSocialGame(1) + mAppId);
		mWebView.set(mGameHandler, mAppId, "portrait", ServiceManager.getInstance().getServerAddress(),
				(ProgressBar) findViewById(id("ggee_webgame_progress_bar")), "");
		mWebView.setActivity(this);
		((ViewGroup) findViewById(id("ggee_webgame_game_web_view_layout"))).addView(mWebView,
				new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		Toast.makeText(this, getString(string("ggee_trial_start_loader")), Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Records the start of this visible period; mTick.run() updates the header at once and
		// schedules the next tick, or ends the trial if no time is left.
		if (mWebView != null && !mFinished) {
			mResumedAt = SystemClock.elapsedRealtime();
			mWebView.onResume();
			mTick.run();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// A non-zero mResumedAt means the clock is running; after endTrial() it is 0, so the saved
		// zero is not overwritten here.
		if (mWebView != null && mResumedAt != 0) {
			// Folds the elapsed time into mRemainingMs before clearing mResumedAt, because
			// remainingMs() still counts from mResumedAt until then.
			mRemainingMs = remainingMs();
			mResumedAt = 0;
			mGameHandler.removeCallbacks(mTick);
			// A late tick can leave the value below zero, so it is clamped; commit() stores the
			// value before returning.
			prefs().edit().putLong(mAppId, Math.max(mRemainingMs, 0)).commit();
			mWebView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops pending ticks and game messages, so neither runs after the activity is destroyed.
		mGameHandler.removeCallbacksAndMessages(null);
		if (mWebView != null) {
			mWebView.destroy();
		}
	}

	private long remainingMs() {
		if (mResumedAt == 0) {
			return mRemainingMs;
		}
		// While running, subtracts the time since the last resume: 300000 ms saved and resumed
		// 20000 ms ago gives 280000 ms; elapsedRealtime keeps wall-clock changes out of the count.
		return mRemainingMs - (SystemClock.elapsedRealtime() - mResumedAt);
	}

	/**
	 * 体験時間の終了. The game stops and the end is announced; OK closes the screen.
	 */
	private void endTrial() {
		// Clearing the clock fields first keeps onResume() and onPause() away from the ended
		// trial, and the saved 0 makes the next onCreate() refuse this app id.
		mFinished = true;
		mRemainingMs = 0;
		mResumedAt = 0;
		prefs().edit().putLong(mAppId, 0).commit();
		mWebView.stopLoading();
		mWebView.setVisibility(View.INVISIBLE);
		closeWithMessage("ggee_trial_finish_announce");
	}

	private void closeWithMessage(String name) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		DialogUtil.setInvalidSearchButton(builder);
		// Not cancelable, so the only way out is OK, which finishes the activity.
		builder.setCancelable(false);
		builder.setMessage(string(name));
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.show();
	}

	private SharedPreferences prefs() {
		return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
	}

	/**
	 * Resource ids are looked up by name at run time through PackageResource, for both views and
	 * strings.
	 */
	private static int id(String name) {
		return PackageResource.getInstance().getIdentifier("id", name);
	}

	private static int string(String name) {
		return PackageResource.getInstance().getIdentifier("string", name);
	}

	/**
	 * 体験するゲームのWebView: its first page is the other app's game.
	 */
	private static class TrialWebView extends SocialGameWebView {
		TrialWebView(Context context, String firstUrl) {
			super(context);
			// The first page is fixed at construction, before set() configures the view and it is
			// added to the layout.
			setFirstLoadUrl(firstUrl);
		}
	}
}
