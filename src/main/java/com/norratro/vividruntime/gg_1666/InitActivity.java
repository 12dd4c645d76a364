/*
 * Sets up ads and the SDK before the game's main screen. On create it starts a Chartboost session
 * and Facebook app activation. It then either creates the GgeeSdk instance from resources looked
 * up by name and launches GgeeActivity with the incoming extras, or, for a plain VIEW link when
 * the SDK already exists, brings GgeeActivity forward with the link data. Either way it finishes
 * itself, even after an exception.
 */
package com.norratro.vividruntime.gg_1666;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norratro.GgeeActivity;
import com.norratro.GgeeSdk;
import com.norratro.ads.ChartboostManager;
import com.norratro.ads.FacebookAdManager;

public class InitActivity extends Activity {
	public static String TAG = "InitActivity";
	private String cb_appId = "YOUR_CHARTBOOST_APP_ID";
	private String cb_appSignature = "YOUR_CHARTBOOST_APP_SIGNATURE";
	
	private String fb_appId = "YOUR_FACEBOOK_APP_ID";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Ads start before createInstance, so they are set up even when SDK creation then throws.
		initAds();
		
		createInstance();

        Log.i("Ggee Extension - InitActivity", "OnCreate()");
	}
	
	private void createInstance(){
        try {
        	
        	// A VIEW intent with no flags, once the SDK exists, brings GgeeActivity to the front
        	// without calling createInstance; the link's data goes with it.
        	if(this.getIntent().getFlags() == 0 && GgeeSdk.getInstance() != null
        	&& Intent.ACTION_VIEW.equals(this.getIntent().getAction())){
                Intent it = new Intent(this, GgeeActivity.class);
                it.setData(this.getIntent().getData());
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // NEW_TASK together with REORDER_TO_FRONT moves an existing GgeeActivity to the
                // front instead of creating another.
                it.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(it);
                Log.i("Ggee Extension - InitActivity", "intent to Ggee Activity Class");
                
        	} else {
	            int config = this.getResources().getIdentifier("ggee_config", "xml", this.getPackageName());
	            int app_name_id = this.getResources().getIdentifier("app_name", "string", this.getPackageName());
	            // If app_name is not found its id is 0, getString throws, and the catch below logs
	            // the error and finishes.
	            String app_name = this.getString(app_name_id);
	            int icon = this.getResources().getIdentifier("icon", "drawable", this.getPackageName());
	            // This string names ExtensionAppEntry, so moving or renaming that class means
	            // changing it here too.
	            String className = "com.norratro.vividruntime.gg_1666.ExtensionAppEntry";
	            
	            GgeeSdk.createInstance(this, config, app_name, icon, className, GgeeSdk.SERVICE_ID_GLOBAL);
	            // replaceExtras passes the original launch extras on to GgeeActivity.
	            startActivity(new Intent(this, GgeeActivity.class).replaceExtras(getIntent()));
	            Log.i(TAG, "Starting GgeeActivity");
        	}
            finish();
        } catch (Exception exception) {
            Log.e(TAG, "createInstance error", exception);
            finish();
        }
		
	}
	
	private void initAds() {
		Log.d("Ggee Extension - InitActivity", "Starting Ads");
		initChartBoost();
		initFacebook();
	}
	
	
	private void initChartBoost() {
		ChartboostManager cm = ChartboostManager.getInstance();
		cm.setActivity(this);
		cm.config(cb_appId, cb_appSignature);
		cm.startSession();
		Log.d(TAG, "initChartBoost()");
	}

	private void initFacebook() {
        FacebookAdManager fbAdm = new FacebookAdManager(this);
        fbAdm.activateApp(fb_appId);
        Log.d(TAG, "initFacebook()");
	}
}
