/*
 * Reports installs, sessions and item purchases to MobileAppTracker. setContext stores the context
 * and runs setupSession before initTracker. Because validity depends on a tracker instance already
 * existing, the first setContext leaves the session invalid, and a later setContext, setKey or
 * setRootTag call makes it valid. initTracker also attaches the device identifiers it can read,
 * fetching the advertising id on a worker thread. Item purchases are measured on a background
 * thread and onResume measures a session with its referral source. The remaining ITracker methods
 * only log or do nothing.
 */
package com.norratro.utils.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.noProguardInterface;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.mobileapptracker.MobileAppTracker;

import java.io.IOException;

public class TrackerGameOriginal implements ITracker, noProguardInterface
{
	public static final String TAG = "TRACKER GAME ORIGINAL";

	//MAT
	public static final String ADVERTISER_ID = "YOUR_ADVERTISER_ID";
    public static final String CONVERSION_KEY = "YOUR_CONVERSION_KEY";

	public static final String COIN_PURCHASE_EVENT = "purchase";

	/**
	 * Currency passed with each measured item purchase.
	 */
	public static final String CURRENCY_CODE = "JPY";

	private Context mContext = null;
	private Activity mActivity = null;

	// session  
	private boolean sessionValid = false;

	/**
	 * Null until initTracker has run.
	 */
	public MobileAppTracker mobileAppTracker = null;

	/**
	 * Both constants are non-null, so validity rests only on whether initTracker has already
	 * created mobileAppTracker.
	 */
	public void setupSession()
	{
		try
		{
			if( ADVERTISER_ID != null && CONVERSION_KEY != null && mobileAppTracker != null)
			{
				sessionValid = true;
			}
			else
			{
				sessionValid = false;
			}
		}
		catch (Throwable t)
		{
			RuntimeLog.e("" + t);
		}
		
		Log.d("MAT","setupSession()");


	}

	/**
	 * Needs mContext, which setContext assigns just before calling this. Each call runs
	 * MobileAppTracker.init again.
	 */
	public void initTracker()
	{
		//MAT
		Log.d("MAT","init mobileAppTracker");
		MobileAppTracker.init(mContext, ADVERTISER_ID , CONVERSION_KEY);

		mobileAppTracker = MobileAppTracker.getInstance();

		// Any stored entry in the userExists preferences marks a returning user.
		if(isUserExists() == true){
		    mobileAppTracker.setExistingUser(true);
		}

        //Google Adventiser ID
        new Thread(new Runnable(){
            public void run(){
          
        try {

            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
   			mobileAppTracker.setGoogleAdvertisingId(adInfo.getId(),adInfo.isLimitAdTrackingEnabled());
			Log.d(TAG, "setGoogleAdvertisingId");
   		
   		} 
        catch (IOException e) 
        {
            Log.d(TAG, "Unrecoverable error connecting to Google Play services (e.g.," +
                      "the old version of the service doesn't support getting AdvertisingId).");
        } 
        catch (GooglePlayServicesNotAvailableException e)
        {
            Log.d(TAG, "Google Play services is not available entirely.");
        }
        catch (GooglePlayServicesRepairableException e)
        {
            Log.d(TAG, "Encountered a recoverable error connecting to Google Play services.");
        }
        }
        
        }).start();
            
        mobileAppTracker.setAndroidId(Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID));
        TelephonyManager tm =(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = tm.getDeviceId();
            
        mobileAppTracker.setDeviceId(deviceId);
            
        // A null WifiManager or connection info is swallowed, and the MAC address is then not set.
        try
        {
	        WifiManager wm = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
	        mobileAppTracker.setMacAddress(wm.getConnectionInfo().getMacAddress());
	    } catch (NullPointerException ex) { }
	}

	@Override
	public void dispatch()
	{
    
	}

	/**
	 * Attributes and labeled events are accepted and ignored by this tracker.
	 */
	@Override
	public void setAttributeInt(boolean visitor, final int id, String name, TrackingUtil.IntFormat format, int value)
	{

	}

	@Override
	public void setAttributeString(boolean visitor, final int id, String name, String value)
	{


	}
	
	/**
	 * Ignored once valid; otherwise it replaces the context, rechecks validity and reinitializes
	 * MobileAppTracker.
	 */
	@Override
	public void setContext(Context context)
	{
		if(!sessionValid)
		{
			mContext = context;
			setupSession();
		    initTracker();
			
		}

	}

	/**
	 * Both arguments are ignored; the call only retries setupSession.
	 */
	@Override
	public void setKey(String key, String website)
	{
		if(!sessionValid)
		{
			setupSession();
		}

	}

	@Override
	public void setRootTag(String tag)
	{
		if(!sessionValid)
		{
			setupSession();
		}


	}

	/**
	 * Clears only the flag. The tracker instance remains, so the next setKey or setRootTag makes
	 * the session valid again.
	 */
	@Override
	public void stopSession()
	{
		try
		{
			RuntimeLog.d("stop session");
		}
		catch (Throwable t)
		{
			RuntimeLog.e("" + t);
		}
		sessionValid = false;


	}

	/**
	 * Logs the action while valid; nothing is sent.
	 */
	@Override
	public void trackEvent(String action)
	{
		try
		{
			if(sessionValid)
			{
				RuntimeLog.d("trackEvent : "+action);
			}	
		}
		catch (Throwable t)
		{
			RuntimeLog.e("" + t);
		}

	}

	@Override
	public void trackEventWithInt(String action, TrackingUtil.IntFormat labelFormat,int value)
	{


	}

	@Override
	public void trackEventWithString(String action, String value)
	{


	}

	@Override
	public void trackPageView(String page)
	{
		try
		{
			RuntimeLog.d("get page view");

		}
		catch (Throwable t)
		{
			RuntimeLog.e("" + t);
		}

	}

	/**
	 * Coin purchases are only logged.
	 */
	@Override
	public void trackPurchaseCoin(String type, int coins, String JPYPaymentId)
	{
		RuntimeLog.d("track Purchase coin");
	}
	

	/**
	 * Measures a purchase action with val as the amount in CURRENCY_CODE on a new thread. name and
	 * paymentId appear only in the log, code and count not at all. Exceptions inside the thread
	 * are swallowed.
	 */
	@Override
	public void trackPurchaseItem(String name, String code, final int val, int count, final String paymentId)
	{
		RuntimeLog.d("track purchase item");
		try
		{
			if(sessionValid)
			{
				new Thread(new Runnable()
        		{
            		public void run()
            		{
                		try
                		{
                    		mobileAppTracker.measureAction("purchase", val, CURRENCY_CODE);
                    		Log.d(TAG, "item purchase name :" + name+" value"+val+" JPYPaymentId"+paymentId); 
						}
						catch (Exception e) 
						{
						}
					}
				}).start();
					
			
			}
					
		}
		catch (Throwable t)
		{
			RuntimeLog.e("" + t);
		}

	}

	/**
	 * mobileAppTracker is used without a null check, so this needs initTracker to have run. A null
	 * activity skips measuring.
	 */
	public void onResume(final Activity act){ 
		mActivity = act;
		Log.d(TAG,"onResume");
        if(mActivity != null){	
			// Measure the referral source in case the user clicks on an ad.
		    mobileAppTracker.setReferralSources(mActivity);
		    //Measure the session only (no event) in case users access directly
            mobileAppTracker.measureSession();
            Log.d("MAT","onResume mobileAppTracker.measureSession()");
        }
    }
    
    public void onCreate(final Activity act){
    	Log.d(TAG,"onCreate");
    }

    /**
     * True whenever the userExists preferences file holds any entry, whatever its value.
     */
    private boolean isUserExists(){
        boolean exists = false;
    	SharedPreferences userExistsPref = mContext.getSharedPreferences("userExists", mContext.MODE_PRIVATE);
		if(!userExistsPref.getAll().isEmpty()){
		    exists = true;
		}
		return exists;
    }


}
