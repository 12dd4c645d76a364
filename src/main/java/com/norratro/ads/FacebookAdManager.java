/*
 * Reports app activation to Facebook's event logger through the constructor's context; a null
 * context skips the report but still logs.
 */
package com.norratro.ads;

import android.content.Context;
import android.util.Log;

import com.facebook.AppEventsLogger;

public class FacebookAdManager {
	
	public static String TAG = "FacebookAdManager";
	
	private Context mContext = null;
	
	public FacebookAdManager(Context context){
		mContext = context;
	}
	
		
	public void activateApp(String appId){
		if(mContext!=null){
			AppEventsLogger.activateApp(mContext, appId);
		}
		Log.d(TAG, "activateApp");	
	}
		
}
