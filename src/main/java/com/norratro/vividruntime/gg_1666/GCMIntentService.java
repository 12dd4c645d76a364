/*
 * Handles Google Cloud Messaging callbacks. A new registration id goes to
 * AndroidExtension.RequestEvent with the status RECIEVE_REGISTRATION_ID. A push's "message" extra
 * is parsed, checked against the user's per-type push settings in ExtensionDataManager, and shown
 * as a notification with a custom layout, followed by a vibration. Type -1 asks the Google
 * services package to unregister the app instead. Two account errors raise a fixed-text
 * notification whose tap opens nothing specific; other errors are only logged.
 */
package com.norratro.vividruntime.gg_1666;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.valtavo.AndroidExtension;
import com.valtavo.ExtensionDataManager;
import com.google.android.gcm.GCMBaseIntentService;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("YOUR_GCM_SENDER_ID");
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e("GCMIntentService onError", errorId);

		// Only ACCOUNT_MISSING and AUTHENTICATION_FAILED produce a notification; the other listed
		// ids, and any unlisted one, end after the log line.
		if ("SERVICE_NOT_AVAILABLE".equals(errorId)) {
		} else if ("ACCOUNT_MISSING".equals(errorId)) {
			showNotification("エクスカリバー設定エラー", "プッシュ通知の設定エラー", "Googleにログインしてください。", false);
		} else if ("AUTHENTICATION_FAILED".equals(errorId)) {
			showNotification("エクスカリバー設定エラー", "プッシュ通知の設定エラー", "Googleにログインしてください。", false);
		} else if ("INVALID_SENDER".equals(errorId)) {
		} else if ("PHONE_REGISTRATION_ERROR".equals(errorId)) {
		} else if ("INVALID_PARAMETERS".equals(errorId)) {
		}

	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// A push without a "message" extra gives null here, and the split in setNotification then
		// throws NullPointerException.
		String message = intent.getStringExtra("message");
		sendMessage(message);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		AndroidExtension.RequestEvent(registrationId, "RECIEVE_REGISTRATION_ID");
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
	}

	private void sendMessage(String message) {
		setNotification(message);
	}

	// Message format: "type;ticker;title;text"
	private void setNotification(String message) {
		// split drops trailing empty strings. So "0;a;b;" gives 3 fields and is rejected, and
		// "0;a;b;c;d" gives 5 and is also rejected.
		String[] fields = message.split(";");
		if (fields.length != 4) {
			Log.e(GCMIntentService.class.getSimpleName(),
					"str count="+ fields.length);

			Log.e(GCMIntentService.class.getSimpleName(),
					"receive message format err:"+message);
			return;
		}
		
		ExtensionDataManager manager = ExtensionDataManager.GetInstance();
		if (manager == null) {
			Log.e(GCMIntentService.class.getSimpleName(),
					"ExtensionDataManager instance is null");
			return;
		}
		manager.Initialize(this);
		int type;
		try {
			// A non-numeric type, as in "x;a;b;c", is logged and the message dropped.
			type = Integer.parseInt(fields[0]);
		} catch (Exception e) {
			Log.e(GCMIntentService.class.getSimpleName(),
					"message type is error:"+ fields[0]);
			return;
		}
		
		if (type == -1) {
			// Sends the C2DM UNREGISTER request to the Google services package. The PendingIntent
			// in the "app" extra lets that service identify this app. No notification is shown for
			// this type.
			Intent unregIntent = new Intent(
					"com.google.android.c2dm.intent.UNREGISTER");
			unregIntent.setPackage("com.google.android.gsf");
			unregIntent.putExtra("app", PendingIntent.getBroadcast(this, 0,
					new Intent(), 0));
			startService(unregIntent);
			return;
		}

		// Types 0, 1 and 2 are checked against the league, venus and mission push settings. Any
		// other type, such as 5, is shown without a check.
		switch (type) {
		case 0:
			boolean isNoticeLeague = manager.GetUsePushLeague();
			if (isNoticeLeague == false) {
				Log.d(GCMIntentService.class.getSimpleName() , "league is false");
				return;
			}
			break;
			
		case 1:
			boolean isNoticeVenus = manager.GetUsePushVenus();
			if (isNoticeVenus == false) {
				Log.d(GCMIntentService.class.getSimpleName(), "venus is false");
				return;
			}
			 
			break;
			
		case 2:
			boolean isNotice = manager.GetUsePushMission();
			if (isNotice == false) {
				Log.d(GCMIntentService.class.getSimpleName(), "mission is false");
				return;
			}
			break;
			
		default:
			break;
		}
		showNotification(fields[1], fields[2], fields[3], true);
		Vibrator vb = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		vb.vibrate(1000); 
	}

	/**
	 * tickerText is the ticker and title the row title. isStart makes a tap open the launch URI;
	 * otherwise the tap intent is empty.
	 */
	private void showNotification(String tickerText, String title, String message, boolean isStart) {
		
		NotificationManager notificationMng = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);  
		
		Intent intent;
		if (isStart) {
				intent = new Intent(Intent.ACTION_VIEW);
	            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            // Used only for pushes. Tapping opens whatever activity handles this launch URI,
	            // and SINGLE_TOP reuses it if it is already on top.
	            intent.setData(Uri.parse("ggee-ticket-gg://launch/1666/"));
		} else {
			intent = new Intent();
		}
		
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
		// replaces its extras instead of creating another.
		PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext());
        
        // The "row" layout and its icon, title, text and time view ids are looked up by name at
        // run time; getIdentifier returns 0 for a name that is not found.
        int layoutId = this.getResources().getIdentifier("row", "layout", this.getPackageName());
        RemoteViews contentView = new RemoteViews(this.getPackageName(), layoutId);

        int iconId = this.getResources().getIdentifier("icon", "drawable", this.getPackageName());
		int id = this.getResources().getIdentifier("icon", "id", this.getPackageName());
		contentView.setImageViewResource(id, iconId);
		
		id = this.getResources().getIdentifier("title", "id", this.getPackageName());
		contentView.setTextViewText(id, title);
		
		id = this.getResources().getIdentifier("text", "id", this.getPackageName());
		contentView.setTextViewText(id, message);
		
		Date dateCalendar = new Date(System.currentTimeMillis());
		// The time view shows the post time as hour:minute in the device's default time zone, for
		// example 14:05.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		id = this.getResources().getIdentifier("time", "id", this.getPackageName());
		contentView.setTextViewText(id, format.format(dateCalendar));

	    iconId = this.getResources().getIdentifier("icon", "drawable", this.getPackageName());
	    
		builder
		.setTicker(tickerText)
		.setContentIntent(contentIntent)
		.setSmallIcon(iconId)
		.setWhen(System.currentTimeMillis())
		.setAutoCancel(true)
	    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
		
		Notification noti = null;
		// Below Honeycomb the custom view is assigned to the built Notification's contentView
		// field; from Honeycomb on it is passed through the builder.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			noti = builder.build();
	        noti.contentView = contentView; 
		} else {
			builder.setContent(contentView);
			noti = builder.build();
		}
	    if (noti != null) {
		    // Id 1 is shared with FinishMissonService, so a push replaces a mission notification
		    // that is still showing, and the reverse.
		    notificationMng.notify(1, noti);
	    }  
	}

}
