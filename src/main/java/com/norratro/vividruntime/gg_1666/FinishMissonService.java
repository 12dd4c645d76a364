/*
 * Posts a delayed local notification when a mission ends. For each intent the IntentService worker
 * thread sleeps for the "delay" extra, then posts a notification titled with the "monsterName"
 * extra. Nothing is posted if ExtensionDataManager is unavailable, if its mission-push setting is
 * off, or during the quiet hours in Tokyo time.
 */
package com.norratro.vividruntime.gg_1666;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.Log;

import com.valtavo.ExtensionDataManager;

public class FinishMissonService extends IntentService {
	
	private final String TITLE_TEXT = "\u4efb\u52d9\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\uff01";
	private final String MESSAGE_TEXT = "\u4efb\u52d9\u3092\u5b8c\u4e86\u3057\u3066\u623b\u3063\u3066\u304d\u307e\u3057\u305f\uff01";
	
	static final String TAG = "FinishMissionService";

	public FinishMissonService(){
		super("FinishMissionService");
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		try {
			Log.d(TAG, "onHandleIntent");

			
			// The delay is in milliseconds and defaults to 8 hours (1000*60*60*8 = 28,800,000).
			// IntentService handles intents one at a time, so a second intent waits until the
			// first sleep ends. An interrupt skips the notification.
			int delayTime = intent.getIntExtra("delay", 1000 * 60 * 60 * 8);
			Thread.sleep(delayTime);
			
			notification(intent.getStringExtra("monsterName"));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	private void notification(String monsterName) {
		ExtensionDataManager manager = ExtensionDataManager.GetInstance();
		if (manager == null) {
			Log.e(TAG, "ExtensionDataManager instance is null");
			return;
		}
		manager.Initialize(this);
		
		boolean isNotice = manager.GetUsePushMission();
		
		if (isNotice == false) {
			Log.d(TAG, "mission is false");
			return;
		} else {
			Log.d(TAG, "mission is true");
			Time time = new Time("Asia/Tokyo");
			time.setToNow();
			// No notification between 0:00 and 6:30 Tokyo time
			if (time.hour >= 0 && time.hour <= 5) {
				Log.d(TAG, "mission is timeout");
				return;
			} else {
				// Hour 6 is blocked only for minutes 0 to 30. For example, 6:30 is still skipped
				// and 6:31 posts.
				if (time.hour == 6) {
					if (time.minute >= 0 && time.minute <= 30) {
						Log.d(TAG, "mission is timeout");
						return;
					}	
				}
			}
		}
		
		
		NotificationManager notificationMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
		Notification notification = new Notification();  

		// Auto-cancel removes the notification when it is tapped. The tap intent built below has
		// no target set.
		notification.flags = Notification.FLAG_AUTO_CANCEL;

		notification.icon = this.getResources().getIdentifier("ic_excalibur", "drawable", this.getPackageName());

		notification.tickerText = TITLE_TEXT;

		Intent intent = new Intent();
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, 0);

		String title = monsterName + "\u304c";
		notification.setLatestEventInfo(getApplicationContext(), title,	MESSAGE_TEXT, contentIntent);

		// The fixed id 1 makes each new notification replace the one shown before, including any
		// posted by GCMIntentService, which also uses id 1.
		notificationMng.notify(1, notification);
		Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 1000 ms after posting, whether or not the device's defaults also vibrate.
		vb.vibrate(1000);
        
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}
}
