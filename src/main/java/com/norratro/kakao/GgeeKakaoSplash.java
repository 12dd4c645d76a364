/*
 * Shows a two-stage logo animation while it checks the app version and signs the user in, then
 * leaves for either the login screen or the game. With stored Kakao tokens, it fetches the local
 * user, then friends, then logs in to the game server. Without tokens, it goes to the login
 * activity. The main-thread mHandler runs the animation timeline and the retries. Background
 * threads and SDK callbacks report back by posting messages to it. startLogin and startGame go
 * ahead only once both mIsFinishSplash (set by the timeline) and mIsVersionCheck (set by the
 * version thread) are true.
 */
package com.norratro.kakao;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.norratro.GgeeTrackBase;
import com.norratro.c2dm.C2dmManager;
import com.norratro.kakao.account.KakaoAccountApi;
import com.norratro.kakao.account.KakaoClientHolder;
import com.norratro.kakao.account.KakaoUserStore;
import com.norratro.purchase.googlev3.InAppBillingV3;
import com.norratro.purchase.googlev3.RecoveryListener;
import com.norratro.service.PackageResource;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.AppVersionChecker;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noSdkProguardInterface;
import com.norratro.utils.service.TrackingUtil;
import com.kakao.api.Kakao;
import com.kakao.api.KakaoResponseHandler;

import org.json.JSONObject;

/**
 * kakaoスプラッシュ
 */
public class GgeeKakaoSplash extends GgeeTrackBase implements noSdkProguardInterface {
	/**
	 * Message codes dispatched by the switch in mHandler; background work reaches the main thread
	 * only through these.
	 */
	private static final int HANDLER_START_LOGIN = 0;
	private static final int HANDLER_START_GAME = 1;
	private static final int HANDLER_INVISIBLE_KAKAO_SPLASH = 2;
	private static final int HANDLER_VISIBLE_GGEE_SPLASH = 3;
	private static final int HANDLER_VISIBLE_PROGRESS = 4; 
	private static final int HANDLER_FINISH_SPLASH = 5;
	private static final int HANDLER_GGEE_LOGIN = 6;
	private static final int HANDLER_ERROR_DIALOG = 7;
	private static final int HANDLER_CONTACT_DIALOG = 8;

	/**
	 * Base delays in milliseconds; mSplashTime is reused for every step of the animation timeline.
	 */
	private static final int TIME_SPLASH_LOGIN = 1000;
	private static final int TIME_SPLASH_GAME = 2000;

	/**
	 * Worked timeline from onResume with tokens (2000): kakao fade-out at 2000 ms, ggee fade-in at
	 * 2300, splash gate opens at 4300, progress at 6300; without tokens (1000): 1000, 1300, 2300,
	 * 3300.
	 */
	private int mSplashTime = TIME_SPLASH_LOGIN;

	private Kakao mKakao;
	private boolean mIsFinishSplash = false;
	private boolean mIsVersionCheck = false;
	private boolean mIsShowVersionUPDialog = false;
	private boolean mIsPause = false;
	private boolean mIsSplashStart = false;

	private AlertDialog mErrorDialog = null;
	private String mContactErrorCode = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initIntent returns false after it has finished or relaunched this activity, so no setup
		// runs then.
		if(initIntent()) {
			TrackingUtil.trackPageView("kakao_splash");
			mIsFinishSplash = false;
			mIsVersionCheck = false;
			mIsShowVersionUPDialog = false;
			mIsSplashStart = false;

			//コンシュームのリカバリを開始
			InAppBillingV3.startRecoveryAsync(getApplicationContext(), ServiceManager.getInstance().getAppId(), new RecoveryListener(){
				@Override
				public void onResult(String result) {}
			});

			setContentView(PackageResource.getInstance().getIdentifier("layout", "ggee_kakao_splash"));
			mKakao = KakaoClientHolder.getKakao(getApplicationContext());
			// Stored tokens choose the longer splash and the localUser, friends, ggeeLogin chain;
			// otherwise startLogin reposts itself until both gates are open.
			if(mKakao.hasTokens()) {
				mSplashTime = TIME_SPLASH_GAME;
				localUser();
			} else {
				startLogin();
			}
			// Runs on its own thread; both startLogin and startGame keep waiting until it sets
			// mIsVersionCheck.
			checkAppVersion();
		}
	}

    @Override
	public void onPause() {
		super.onPause();
		// While this is true, the next message mHandler handles finishes the activity instead of
		// being dispatched.
		mIsPause = true;
    	RuntimeLog.d("onPause");
	}

	@Override
	public void onResume() {
		super.onResume();
		mIsPause = false;
    	RuntimeLog.d("onResume");

    	// onResume runs again after every pause, so this flag keeps the timeline from being
    	// scheduled twice.
    	if(!mIsSplashStart) {
    		mIsSplashStart = true;
    		mHandler.sendEmptyMessageDelayed(HANDLER_INVISIBLE_KAKAO_SPLASH, mSplashTime);
    		mHandler.sendEmptyMessageDelayed(HANDLER_VISIBLE_GGEE_SPLASH, mSplashTime+300);
    	}
	}

    private boolean initIntent() {
    	RuntimeLog.d(getIntent()+"");
		// A second copy launched with NEW_TASK into an existing task just closes. A VIEW intent
		// with no flags returning from a browser is relaunched with NEW_TASK and REORDER_TO_FRONT,
		// so the existing task comes forward.
		if (!isTaskRoot() && ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0)) {
	    	RuntimeLog.d("intent finish");
			finish();
			return false;
		} else if (!isTaskRoot()
				&& getIntent().getFlags() == 0 && Intent.ACTION_VIEW.equals(getIntent().getAction())) {
	    	RuntimeLog.d("get back from browser");
			Intent intent = getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
			finish();
			startActivity(intent);
			return false;
		}
		return true;
    }

	/**
	 * ログイン画面の起動を行う
	 */
	private synchronized void startLogin() {
		RuntimeLog.d("startLogin start");
		// If either gate is still closed, the method retries through HANDLER_START_LOGIN every 500
		// ms.
		if(mIsFinishSplash && mIsVersionCheck) {
			try{
				TrackingUtil.trackPageView("kakao_login");
	        	PackageInfo info =getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES|PackageManager.GET_META_DATA);
	        	ActivityInfo list[] = info.activities; 
	        	String activityName = "";
	        	// Scans the manifest's activities for meta-data kakao_login_activity set to true.
	        	// If none matches, the component name stays empty; any exception from starting it
	        	// is logged and the splash still finishes.
	        	for (ActivityInfo ai : list) {
	        		if(ai.metaData != null && ai.metaData.getBoolean("kakao_login_activity", false)) {
	        			activityName = ai.name;
	        			break;
	        		}
				}
	        	Intent intent = new Intent();
	        	intent.setComponent(new ComponentName(getPackageName(), activityName));
				startActivity(intent);
			}catch(Exception e){
		    	RuntimeLog.e("startLogin error", e);
			}

	    	RuntimeLog.d("startLogin activity");
			finish();
		} else {
			mHandler.sendEmptyMessageDelayed(HANDLER_START_LOGIN, 500);
		}
	}

	/**
	 * ゲーム起動処理
	 */
	private synchronized void startGame() {
		RuntimeLog.d("startGame start");
		// Same two gates as startLogin, so a successful game login that arrives before the
		// animation or version check ends waits here in 500 ms steps.
		if(mIsFinishSplash && mIsVersionCheck) {
			TrackingUtil.trackPageView("kakao_game");
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			Intent intent = new Intent("android.intent.action.MAIN");
			intent.setComponent(new ComponentName(getPackageName(), getGameLaunchName()));
			try{
				startActivity(intent);
			}catch(Exception e){
		    	RuntimeLog.e("start Game error", e);
			}
			finish();
		} else {
			mHandler.sendEmptyMessageDelayed(HANDLER_START_GAME, 500);
		}
	}

	/**
	 * gameサーバへのログインAPI
	 */
	private void ggeeLogin() {
		// The network login runs off the main thread; each outcome is posted back to mHandler
		// rather than touching the UI here.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					String resp = KakaoAccountApi.login(GgeeKakaoSplash.this);
					// An empty response is treated like a failure and shows the retry dialog,
					// whose button restarts from localUser.
					if(resp.length()==0){
						mHandler.sendMessage(mHandler.obtainMessage(HANDLER_ERROR_DIALOG,getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_localUser"))));
						return;
					}
					JSONObject respJSON = new JSONObject(resp);
					// Any stat other than "ok" keeps the server's code for the support mail and
					// the R7 check in errorContactDialog.
					if(respJSON.getString("stat").equals("ok")) {
						mHandler.sendEmptyMessage(HANDLER_START_GAME);
						try {
							// Marks the GCM handler status as 1 after a successful login; failures
							// here are ignored so the game still starts.
							C2dmManager.getInstance().getGcmHandler().setStatus(GgeeKakaoSplash.this, 1);
						}catch(Exception e){}
					} else {
						mContactErrorCode = respJSON.getString("code");
						mHandler.sendMessage(mHandler.obtainMessage(HANDLER_CONTACT_DIALOG,getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_register_error"))));
					}
				}catch(Exception e) {
					RuntimeLog.e("login error", e);
					mHandler.sendMessage(mHandler.obtainMessage(HANDLER_ERROR_DIALOG, getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_localUser"))));
				}
			}
		}).start();
	}

	/**
	 * バージョンチェック
	 */
	private void checkAppVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try{
					// An out-of-date version sets mIsShowVersionUPDialog, which makes mHandler
					// drop every later message.
					if(!new AppVersionChecker().isLatestVersion(GgeeKakaoSplash.this)) {
						mIsShowVersionUPDialog = true;
					}
				}catch(Exception e){
				    RuntimeLog.d("AppVersionCheckDalvik error");
				    mIsVersionCheck = true;
				}
				// Set on both the success and the exception path, so the gate opens even when the
				// check fails.
				mIsVersionCheck = true;
				RuntimeLog.d("Version check ok");
			}
		}).start();
	}

    private void localUser() {
		RuntimeLog.d("localUser");
        KakaoResponseHandler handler = new KakaoResponseHandler(getApplicationContext()) {

            @Override
            public void onError(int affectedRequestId, int httpStatusCode, JSONObject resultObj) {
                // The HTTP status is passed on so that -400 goes to the login screen instead of a
                // dialog.
                errorDialog(httpStatusCode, getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_localUser")));
            }

        	@Override
        	public void onComplete(int affectedRequestId, int httpStatusCode, JSONObject resultObj) {
        		if(resultObj != null) {
		    		RuntimeLog.d("result:" + resultObj.toString());
		    		try{
		    			// A missing user_id is only logged; the chain still moves on to friends.
		    			KakaoUserStore.getInstance().setUserId(resultObj.getString("user_id"));
		    		} catch(Exception e){
		    		    RuntimeLog.e("user json error", e);
		    		}
        		}
        		// Continues the chain localUser, friends, ggeeLogin; each step starts only after
        		// the previous one completes.
        		friends();
        	}
        };
        mKakao.localUser(handler);
    }

    private void friends() {
        KakaoResponseHandler handler = new KakaoResponseHandler(getApplicationContext()) {

            @Override
            public void onError(int affectedRequestId, int httpStatusCode, JSONObject resultObj) {
        		errorDialog(httpStatusCode, getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_re_friendsList")));
            }

            @Override
            public void onComplete(int affectedRequestId, int httpStatusCode, JSONObject resultObj) {
            	// The friends result itself is not read here; completion just triggers the game
            	// server login.
            	ggeeLogin();
            }

	    };
	    mKakao.friends(handler);
    }

	private void invisibleKakaoSplash() {
		RuntimeLog.d("invisibleKakaoSplash start");
		View view = findViewById(PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_layout_kakao_symbol"));
		view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_fade_out")));
	}

	private void visibleGgeeSplash() {
		RuntimeLog.d("visibleGgeeSplash start");
		View view = findViewById(PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_layout_ggee_symbol"));
		view.setVisibility(View.VISIBLE);
		view.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), PackageResource.getInstance().getIdentifier("anim", "ggee_fade_in")));
	}

	private void visibleProgress() {
		RuntimeLog.d("visibleProgress start");

		View view = findViewById(PackageResource.getInstance().getIdentifier("id", "ggeekakao_id_splash_progress"));
		view.setVisibility(View.VISIBLE);
	}

	private void errorDialog(int status, final String message) {
		// -400: 再ログインが必要
		if(status == -400) {
			startLogin();
		} else {
			// Posted with runOnUiThread so it can be called from both the handler and the Kakao
			// callbacks.
			runOnUiThread(new Runnable() {
				public void run() {
					mErrorDialog = new AlertDialog.Builder(GgeeKakaoSplash.this)
							.setCancelable(false)
							.setMessage(message)
							.setPositiveButton(getString(PackageResource.getInstance().getIdentifier("string", "ggee_Main_Yes")),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											mErrorDialog = null;
											localUser();
										}
									}).create();
					mErrorDialog.show();
				}
			});
		}
	}

	private void errorContactDialog(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// For error code R7 the game registration is removed before the dialog appears.
				if(mContactErrorCode.equals("R7")) {
					GgeeKakaoApi.gameUnregister(GgeeKakaoSplash.this, null);
				}
				mErrorDialog = new AlertDialog.Builder(GgeeKakaoSplash.this)
						.setCancelable(false)
						.setMessage(message).setPositiveButton(getString(PackageResource.getInstance().getIdentifier("string", "ggeekakao_support_button")), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										mErrorDialog = null;
										contact();
										finish();
									}
								}).setNegativeButton(getString(PackageResource.getInstance().getIdentifier("string", "ggee_MainFinish_OKButton")), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										mErrorDialog = null;
										finish();
									}
								}).create();
				mErrorDialog.show();
			}
		});
	}

	private void contact() {
		// The body starts with blank lines for the user's text, followed by a marker string and
		// the stored error code.
		String message = "\n\n\n" +
							getString(PackageResource.getInstance().getIdentifier("string", "ggee_support_mail_do_not_delete_this_section")) + "\n" +
							"ErrorCode: " + mContactErrorCode;
		// The mail goes to the configured support address, with the app id as subject.
		Uri uri = Uri.parse("mailto:" + ServiceEndpoints.getInstance().getSupportEmailAddress());
		Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, ServiceManager.getInstance().getAppId());
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try{
			startActivity(intent);
		}catch(Exception e){}
	}

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{
				// Messages still queued after finish() are ignored.
				if(isFinishing()) {
					return;
				}
				// Any message arriving while paused dismisses an open dialog and ends the splash,
				// so a backgrounded splash does not resume its flow.
				if(mIsPause) {
					RuntimeLog.d("mIsPause finish");
					if(mErrorDialog != null && mErrorDialog.isShowing()) {
						mErrorDialog.dismiss();
					}
					finish();
					return;
				} else if(mIsShowVersionUPDialog) {
			    	RuntimeLog.d("VersionUP dialog handle return");
					return;
				}
				RuntimeLog.d("handler what:" + msg.what);
				switch(msg.what) {
				//ログイン画面起動中
				case HANDLER_START_LOGIN:
					startLogin();
					break;
				//ゲーム画面起動中
				case HANDLER_START_GAME:
					startGame();
					break;
				//スプラッシュ非表示中スレッド
				case HANDLER_INVISIBLE_KAKAO_SPLASH:
					invisibleKakaoSplash();
					break;
				//スプラッシュ表示中スレッド
				case HANDLER_VISIBLE_GGEE_SPLASH:
					visibleGgeeSplash();

					// Each stage schedules the next: fade-in, then after mSplashTime the gate
					// opens, then after another mSplashTime the progress view appears.
					sendEmptyMessageDelayed(HANDLER_FINISH_SPLASH, mSplashTime);
					break;
				case HANDLER_FINISH_SPLASH:
			    	mIsFinishSplash = true;
			    	sendEmptyMessageDelayed(HANDLER_VISIBLE_PROGRESS, mSplashTime);
			    	break;
				//スプラッシュ表示完了
				case HANDLER_VISIBLE_PROGRESS:
					visibleProgress();
					break;
				case HANDLER_GGEE_LOGIN:
					ggeeLogin();
					break;
				case HANDLER_ERROR_DIALOG:
					// Status 0 is passed, so this path never takes the -400 login branch and
					// always shows the retry dialog.
					errorDialog(0, (String)msg.obj);
					break;
				case HANDLER_CONTACT_DIALOG:
					errorContactDialog((String)msg.obj);
					break;
				}
			} catch (Exception e) {
		    	RuntimeLog.e("handleMessage Error", e);
			}
		}
	};
}
