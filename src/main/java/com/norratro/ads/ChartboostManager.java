/*
 * Wraps the Chartboost SDK's shared object behind a lazily created singleton. Callers must call
 * setActivity before config, and config before startSession, showInterstitial, showMoreApps or
 * destroy. config is where the SDK object is fetched and bound to the stored activity, and the
 * other methods use that object.
 */
package com.norratro.ads;

import android.app.Activity;
import android.util.Log;

import com.chartboost.sdk.Chartboost;

public class ChartboostManager {
	public static String TAG = "Chartboost"; 
	public static ChartboostManager instance = null;
	private Chartboost cb;   
	private Activity activity = null;
			
	public static synchronized ChartboostManager getInstance() {
		if (instance == null) {
			instance = new ChartboostManager();
		}
		return instance;
	}
		
	public void setActivity(Activity activity){
		this.activity = activity;
	}
	
	public void config(String appId,String appSignature){
		cb = Chartboost.sharedChartboost();
    	cb.onCreate(activity, appId, appSignature, null);
    	
    	Log.d(TAG, "config Chartboost");
	}
	
	public void startSession() {
    	cb.startSession();
    	Log.d(TAG, "Chartboost starting session");
    }
	
	public void showInterstitial() {
        cb.showInterstitial();
    }
	
	public void showMoreApps(){
    	cb.showMoreApps();
    }
	
	public void destroy(){
		cb.onDestroy(activity);
	}
}
