/*
 * Handles fired alarms on a background worker while a shared partial wake lock keeps the device
 * awake. startWakeService acquires the lock and starts this service. onHandleIntent either posts a
 * notification or opens AlarmActivity, depending on the action, and releases the lock in a finally
 * block. A banner is shown only when its alarm belongs to this app, either directly or through the
 * owner that AlarmScheduler recorded for the banner id.
 */
package com.norratro.alarm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.LauncherResolver;
import com.norratro.utils.android.NotificationBuilder;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.TrackingUtil;

public class AlarmReceiverService extends IntentService {

    /**
     * One lock is shared by every start; it is created on first use and acquired once per
     * startWakeService call, and each handled intent releases it once.
     */
    protected static PowerManager.WakeLock wakeLock = null;

    public AlarmReceiverService() {
        super("");
    	RuntimeLog.d("********** AlarmReceiverService create");	
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
     
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    final public void onHandleIntent(Intent intent) {
    	try {
    		Context context = getApplicationContext();
            if (intent.getAction().equals("intent.action.notification")) {
                showNotification(context, intent);
            }
            if (intent.getAction().equals("intent.action.dialog")) {
            	Intent dialogintent = new Intent(context, AlarmActivity.class);
            	// All alarm extras (msg, ltype, appid) are copied so AlarmActivity reads them from
            	// its own intent; NEW_TASK is needed because a service has no activity task.
            	dialogintent.putExtras(intent.getExtras());
            	dialogintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(dialogintent);
            }
    	} finally {
    		// リリース
    		wakeLock.release();
    	}
    }
	
	/**
	 * The intent's component is rewritten to this service, so it is delivered here whatever it was
	 * addressed to. The lock is taken before startService so the device cannot sleep before
	 * onHandleIntent runs.
	 */
	public static void startWakeService(Context context, Intent intent) {
    	RuntimeLog.d("runIntentInService start");

    	// スリープ解除
    	if(wakeLock==null) {
    		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ALARM_LIB");
    	}
    	wakeLock.acquire();
    	
    	intent.setClassName(context, AlarmReceiverService.class.getName());
    	context.startService(intent);
    }
	
	private void showNotification(Context context, Intent intent) {
		RuntimeLog.d("setNotification");
		
		// A banner extra marks alarms set through setAlarmBanner; only those are filtered by
		// owner, and plain alarms are always shown.
		if(intent.hasExtra("banner")){ // バナー通知の場合
			if(isNotificationForThisApp(context, intent)){
				showBannerNotification(context, intent);
			}
		} else { // 通常の通知
			showNormalNotification(context, intent);
		} 
	}
	
	private void showNormalNotification(Context context, Intent intent) {
		RuntimeLog.d("setNormalNotification");
		
		Context applicationContext = context.getApplicationContext();
		
		final String msg = intent.getStringExtra("msg");		
		final int id = intent.getIntExtra("id", 0);		
		final int ltype = intent.getIntExtra("ltype", 0);
		final String appId = intent.getStringExtra("appid");
		
        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent nintent = new Intent(Intent.ACTION_MAIN);
		nintent.setClassName(context, LauncherResolver.getLauncherClass(context));
		nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		nintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
		if(appId!=null){
			nintent.putExtra("appid", appId);
		}
		if(ltype==1){
			nintent.putExtra("playtype", "direct");
		}
		
		// The notification id doubles as the request code, so each id keeps its own PendingIntent,
		// and FLAG_CANCEL_CURRENT replaces only the one with the same id.
		PendingIntent pendingIntent = PendingIntent.getActivity(applicationContext, id, nintent, PendingIntent.FLAG_CANCEL_CURRENT);
		Notification notification = NotificationBuilder.buildNotification(
				applicationContext, id, msg, System.currentTimeMillis(), pendingIntent);
		notificationManager.notify(id, notification);
	}
	
	private void showBannerNotification(Context context, Intent intent){
		try {
			Context applicationContext = context.getApplicationContext();

			String title = intent.getStringExtra("title");
			String msg = intent.getStringExtra("msg");
			String banner = intent.getStringExtra("banner");
			final String intentAppId = intent.getStringExtra("appid");
			final int id = intent.getIntExtra("id", 0);

			if(intentAppId==null){
				return;
			}
			
			String appId = ServiceManager.getInstance().getAppId();
			// Tracking is requested only when the alarm's app id differs from this app's.
			boolean needTracking = !appId.equals(intentAppId); 
			
			Notification notification = NotificationBuilder.buildBannerNotification(
								applicationContext,
								id,
								title,
								msg,
								banner,
								System.currentTimeMillis(),
								needTracking,
								createBannerIntent(context, intent));
	        NotificationManager notificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(id, notification);

			// Tracking
	        TrackingUtil.lock(getClass().getSimpleName());
	    	TrackingUtil.setContext(context.getApplicationContext());
			TrackingUtil.setRootTag(ServiceManager.getInstance().getAppId());
	        TrackingUtil.trackPageView(intentAppId + "/alarm_banner/" + id);
	        TrackingUtil.unlock(getClass().getSimpleName());
		}catch(Exception e){
			RuntimeLog.e("setBannerNotification error", e);
		}
	}
	
	private PendingIntent createBannerIntent(Context context, Intent intent) {
		PendingIntent pendingIntent = null;
		
		try{
			Context applicationContext = context.getApplicationContext();
			String appId = intent.getStringExtra("appid");
			int id = intent.getIntExtra("id", 0);
			
			// This app's own banner opens the launcher activity in direct play mode; another app's
			// banner opens the trial activity, loaded by name, with the alarm flag.
			if(ServiceManager.getInstance().getAppId().equals(appId)){
				Intent nintent = new Intent(Intent.ACTION_MAIN);
				nintent.setClassName(context, LauncherResolver.getLauncherClass(context));
				nintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				nintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);					
				nintent.putExtra("appid", appId);
				nintent.putExtra("playtype", "direct");
				pendingIntent = PendingIntent.getActivity(applicationContext, id, nintent, PendingIntent.FLAG_CANCEL_CURRENT);
			}else{
				Intent nintent = new Intent(Intent.ACTION_MAIN);
				nintent.setClass(context, Class.forName("com.norratro.webgame.TrialActivity"));
				nintent.putExtra("appid", appId);
				nintent.putExtra("alarm", true);
				nintent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// With request code 0, every other-app banner shares one PendingIntent, and
				// FLAG_CANCEL_CURRENT makes the newest banner's extras replace earlier ones.
				pendingIntent = PendingIntent.getActivity(applicationContext, 0, nintent, PendingIntent.FLAG_CANCEL_CURRENT);
			}
			
		}catch(Exception e){
			RuntimeLog.e("getIntent error", e);
			return null;
		}
		return pendingIntent;
	}
	
	private boolean isNotificationForThisApp(Context context, Intent intent) {
		try{
			String appId = intent.getStringExtra("appid");
			int id = intent.getIntExtra("id", 0);
			String myAppId = ServiceManager.getInstance().getAppId();
			if(myAppId.equals(appId)){
				return true;
			}else{
				// Otherwise the owner comes from the file that saveGlobalAlarmId wrote under this
				// banner id, so the app that scheduled a banner shows it even when the banner
				// names another app.
				String globalId = AlarmScheduler.loadGlobalAlarmId(String.valueOf(id));
				RuntimeLog.d("appid:" + appId);
				RuntimeLog.d("globalId:" + globalId);
				if(ServiceManager.getInstance().getAppId().equals(globalId)){
					return true;
				}
			}
		}catch(Exception e){
			RuntimeLog.e("isNotification error", e);
		}
		RuntimeLog.d("isNotification false");
		// Any exception, including a missing owner file, also ends here as false.
		return false;
	}
}
