/*
 * Handles version "2" push payloads. It checks the required extras and posts a status-bar
 * notification whose tap broadcasts the b, u and g values to NotificationBroadcastReceiver. It
 * then chooses sound or vibration, rebroadcasts the payload under the push action and tracks the
 * receipt. When the screen was off, it hands the intent to C2DMScreenService, which can send it
 * back with screen_on and receive_time extras for a silent re-post.
 */
package com.norratro.c2dm.message;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.norratro.c2dm.C2DMScreenService;
import com.norratro.c2dm.NotificationBroadcastReceiver;
import com.norratro.service.PushAction;
import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

import java.io.File;

public class VersionTwoHandler extends MessageHandler {

	public VersionTwoHandler(final Context context, final Handler handler) {
		super(context, handler);
	}

	@Override
	protected boolean canHandle(final Intent intent) {
		Bundle extras = intent.getExtras();
		if ( extras != null ) {
			// The required extras are v, m, b and id, plus at least one of u or g.
			if ( extras.containsKey("v") && extras.containsKey("m") && extras.containsKey("b")
					&& extras.containsKey("id") && (extras.containsKey("u") || extras.containsKey("g")) ) {
				if ( !extras.getString("v").equals("2") ) {
					RuntimeLog.d("isPossible: version error");
					return false;
				}
			} else {
				RuntimeLog.d("isPossible: required key error");
				return false;
			}

			// The id must parse as an int because handle uses it as both the notification id and
			// the pending-intent request code.
			try {
				@SuppressWarnings("unused")
				int notificationId = Integer.parseInt(extras.getString("id"));
			} catch (Exception e) {
				RuntimeLog.d("isPossible: number error");
				return false;
			}

		} else {
			return false;
		}

		return true;
	}

	@Override
	protected void handle(final Intent intent) {
		RuntimeLog.d("C2DMMessegeVersion_2 execute: " + intent);
		Bundle extras = intent.getExtras();
		String msgText = extras.getString("m");
		int notificationId = 0;
		String bootType = extras.getString("b");
		String userNotification = null;
		if (extras.containsKey("u")) {
			userNotification = extras.getString("u");
		}
		String gameNotification = null;
		if (extras.containsKey("g")) {
			gameNotification = extras.getString("g");
		}

		// canHandle has already proved this parses, so the 0 default is not reached through
		// putIntent.
		try {
			notificationId = Integer.parseInt(extras.getString("id"));
		} catch (Exception e) {
		}

		// Without "r", the flag is "0", which takes the timed-sound path below.
		String soundFlag = "0";
		if(extras.containsKey("r")){
			soundFlag = extras.getString("r");
		}

		try{
			Context targetContext = context.getApplicationContext();
			  NotificationManager notificationManager = (NotificationManager) targetContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

			// targetContext, NID, mess, time, intent
			Intent broadCastIntent = new Intent(targetContext, NotificationBroadcastReceiver.class);
			broadCastIntent.putExtra("b", bootType);
			if ( userNotification != null ) {
				broadCastIntent.putExtra("u", userNotification);
			}
			if ( gameNotification != null ) {
				broadCastIntent.putExtra("g", gameNotification);
			}
			broadCastIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			long when = System.currentTimeMillis();
			if(extras.containsKey("receive_time"))
			{
				RuntimeLog.d("set when:" + when);
				// A receive_time extra, such as the one set when handing the intent to
				// C2DMScreenService, keeps the original arrival time on a re-post.
				when = extras.getLong("receive_time");
			}

			Notification notification =
					NotificationBuilder.build(targetContext, notificationId,
							msgText, when , PendingIntent.getBroadcast(
							targetContext, notificationId, broadCastIntent,
							PendingIntent.FLAG_CANCEL_CURRENT));

			final AudioManager audioManager = (AudioManager) targetContext
					.getSystemService(Context.AUDIO_SERVICE);
			final int volume = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
			long boottime = SystemClock.elapsedRealtime();
			RuntimeLog.d("boottime:" + boottime);


			// A screen_on re-post removes the shown notification and posts it again below without
			// changing the sound or vibrate defaults.
			if(extras.containsKey("screen_on"))
			{
				notificationManager.cancel(notificationId);
			}
			else
			{
				boolean isSound = true;

				// An "r" of "1" strips both sound and vibration from the defaults.
				if(soundFlag.compareTo("1") == 0){ // 音とバイブを無効にする
					notification.defaults &= ~Notification.DEFAULT_SOUND;
					notification.defaults &= ~Notification.DEFAULT_VIBRATE;
				}else{ //5秒以内で音出さない
					try {
                    //ファイル更新チェック
						File pushTimeFile = new File(ServiceConstants.ggeeDir + "last_modified_push_time");
						if(pushTimeFile != null && pushTimeFile.isFile())
						{
							long lastModifiedTime = pushTimeFile.lastModified();
							long nowTime = System.currentTimeMillis();
                        RuntimeLog.d("nowTime:" + nowTime + " lastPushTime:" + lastModifiedTime);

							// Requiring now to be after the modified time means a timestamp in the
							// future does not silence pushes.
							if(nowTime - 5000 < lastModifiedTime && nowTime > lastModifiedTime ){
							isSound = false;
							}else{
							pushTimeFile.delete();
							pushTimeFile.createNewFile();
							}
                    }
					else
					{
						pushTimeFile.createNewFile();
					}
					} catch (Exception e)
					{
						RuntimeLog.e("isSound error", e);
					}
					//BootTime 600s以下場合は音出さない
					if(boottime > 600000 && isSound == true){
						if(volume > 0){
							notification.defaults |= Notification.DEFAULT_SOUND;
						}else{
							notification.defaults |= Notification.DEFAULT_VIBRATE;
						}
					}
				}
			}
			notificationManager.notify(notificationId, notification);

			// Rebroadcast and receipt tracking happen only on first delivery, not on screen_on
			// re-posts.
			if(!extras.containsKey("screen_on"))
			{
				Intent pushIntent = new Intent(PushAction.getPushAction());

				pushIntent.putExtras(intent.getExtras());
				RuntimeLog.d("broadcast intent:" + pushIntent);
				targetContext.sendBroadcast(pushIntent);

				TrackingUtil.lock(getClass().getSimpleName());
				// set context
				TrackingUtil.setContext(targetContext);

				// Put app code
				TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
				try {
					// 受信イベント(トラッキング)
					if (gameNotification != null) {
						TrackingUtil.trackEvent("gcm_game_notify", gameNotification);
					} else if (userNotification != null) {
						TrackingUtil.trackEvent("gcm_users_notify");
					}
					TrackingUtil.unlock(getClass().getSimpleName());
				}catch(Exception e) {
					RuntimeLog.e("tracking error", e);
				}
			}

			// Only id 0 with the screen reported off is handed on. screen_status is set by
			// runIntentInService, and a missing value counts as screen on.
			if(notificationId == 0 && !extras.containsKey("screen_on"))
			{
				  boolean screenstatus = intent.getBooleanExtra("screen_status", true);
				  RuntimeLog.d("screen status:" + screenstatus);
			      if(screenstatus == false)
			      {
			    	  // Copying the intent keeps every payload extra for the screen service.
			    	  Intent screenIntent = new Intent(intent);
			    	  screenIntent.setClassName(targetContext, C2DMScreenService.class.getName());
			    	  // The current time goes in as receive_time, so the re-posted notification
			    	  // keeps this arrival time.
			    	  screenIntent.putExtra("receive_time", System.currentTimeMillis());
					  targetContext.startService(screenIntent);
			      }
			}
		}catch (Exception e) {
			RuntimeLog.e("C2DMMessegeVersion_2 execute error", e);
		}
	}
}
