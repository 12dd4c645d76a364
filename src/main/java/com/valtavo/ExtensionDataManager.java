/*
 * Keeps three push-notification switches (league, venus, mission) for the whole process in one
 * shared instance, stored in the private "pushsetting" SharedPreferences file. One of the
 * Initialize overloads must run first: it opens the preferences and loads each switch, defaulting
 * to false. Any later Initialize call, of any overload, does nothing. Each setter updates the
 * in-memory value and then writes all three switches back, so the getters and the stored file
 * agree after every change.
 */
package com.valtavo;

import android.app.Activity;
import android.content.SharedPreferences;

import com.norratro.vividruntime.gg_1666.FinishMissonService;
import com.norratro.vividruntime.gg_1666.GCMIntentService;

public class ExtensionDataManager 
{
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // GCM送信者ID(Google APIコンソールのプロジェクトナンバー)

    /**
     * Created eagerly when the class loads, so GetInstance never returns null.
     */
    private static ExtensionDataManager instance = new ExtensionDataManager();
    /**
     * Set once the preferences are loaded and never cleared, so only the first Initialize call in
     * the process reads from disk.
     */
    private boolean mFirstFlag = false;
    private SharedPreferences mSp;

    private boolean mUsePushLeague;
    private boolean mUsePushVenus;
    private boolean mUsePushMission;

    public void Initialize( Activity activityContext )
    {
        if ( !mFirstFlag )
        {
            mSp = activityContext.getSharedPreferences("pushsetting", Activity.MODE_PRIVATE);
            mUsePushLeague  = mSp.getBoolean("league", false);
            mUsePushVenus   = mSp.getBoolean("venus", false);
            mUsePushMission = mSp.getBoolean("mission", false);
            
            mFirstFlag = true;
        }
    }
    
    /**
     * Same loading as the Activity overload, but through the service's application context, for
     * callers that have a service rather than an Activity.
     */
    public void Initialize( GCMIntentService intentService )
    {
        if ( !mFirstFlag )
        {
            mSp = intentService.getApplicationContext().getSharedPreferences("pushsetting", Activity.MODE_PRIVATE);
            mUsePushLeague  = mSp.getBoolean("league", false);
            mUsePushVenus   = mSp.getBoolean("venus", false);
            mUsePushMission = mSp.getBoolean("mission", false);
            
            mFirstFlag = true;
        }
    }
    
    public void Initialize( FinishMissonService intentService )
    {
        if ( !mFirstFlag )
        {
            mSp = intentService.getApplicationContext().getSharedPreferences("pushsetting", Activity.MODE_PRIVATE);
            mUsePushLeague  = mSp.getBoolean("league", false);
            mUsePushVenus   = mSp.getBoolean("venus", false);
            mUsePushMission = mSp.getBoolean("mission", false);
            
            mFirstFlag = true;
        }
    }
    
    
    private ExtensionDataManager() {}

    public static ExtensionDataManager GetInstance() {
        return instance;
    }

    /**
     * Sets all three switches at once and saves them in a single write rather than three.
     */
    public void SetUsePushFlag( boolean isLeague, boolean isVenus, boolean isMission ) {
        mUsePushLeague = isLeague;
        mUsePushVenus  = isVenus;
        mUsePushMission = isMission;
        
        saveSetting();
    }
    
    /**
     * Writes all three keys even when only one changed, and uses commit, so the write finishes
     * before the setter returns; mSp is null until an Initialize overload has run.
     */
    private void saveSetting()
    {
        SharedPreferences.Editor ed = mSp.edit();
        ed.putBoolean("league", mUsePushLeague);
        ed.putBoolean("venus", mUsePushVenus);
        ed.putBoolean("mission", mUsePushMission);
        ed.commit();
    }

    public void SetUsePushLeague( boolean isLeague ) {
        mUsePushLeague = isLeague;
        saveSetting();
    }
    public void SetUsePushVenus( boolean isVenus ) {
        mUsePushVenus = isVenus;
        saveSetting();
    }
    public void SetUsePushMission( boolean isMission ) {
        mUsePushMission = isMission;
        saveSetting();
    }
    
    public boolean GetUsePushLeague() { return mUsePushLeague; }
    public boolean GetUsePushVenus() { return mUsePushVenus; }
    public boolean GetUsePushMission() { return mUsePushMission; }

    public void dispose() {

    }

}
