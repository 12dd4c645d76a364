/*
 * Provides one native entry point for the AIR runtime: args[0] is an integer that picks an action,
 * and the meaning of the other arguments depends on that action. Each call first loads the shared
 * push settings through ExtensionDataManager using the caller's Activity. It then returns device
 * data (Android ID, telephony fields, GCM registration ID), shows a toast, vibrates, reads or
 * writes a push switch, or starts FinishMissonService. Actions with no value of their own return
 * the string SUCCESS. On failure the exception message is logged and returned as a string, or null
 * is returned when that message is empty.
 */
package com.valtavo.functions;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.valtavo.ExtensionDataManager;
import com.norratro.vividruntime.gg_1666.FinishMissonService;
import com.google.android.gcm.GCMRegistrar;

public class AndroidExtensionFunction implements FREFunction {
    /**
     * Default result for actions that produce no data; only the cases that return data overwrite
     * it.
     */
    private String RETURN_VALUE = "SUCCESS";

    @Override
    public FREObject call(FREContext context, FREObject[]args) {
        ExtensionDataManager dataManager = ExtensionDataManager.GetInstance();
        // Runs on every call, but only the first call in the process loads anything, because
        // Initialize checks its own flag.
        if ( dataManager != null ) dataManager.Initialize(context.getActivity());
        
        FREObject rtnVal = null;
 
        String message = "";
 
        try {
            // 呼び出し側で結果を使い分けされるようにSUCCESSを返しておく。
            rtnVal = FREObject.newObject(RETURN_VALUE);
            // An empty args array makes this throw, which ends in the generic catch and comes back
            // as an error string.
            int function_type = args[0].getAsInt();
    		switch(function_type){
            
            	//AndroidのUnique IDを返す
            	case 0:
                    String android_id = Settings.Secure.getString(context.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                    rtnVal = FREObject.newObject(android_id);
                    break;
                //Android側からトーストする
            	case 1:
                	// Expects args[1] as the message text and args[2] as the flag that chooses the
                	// long or short duration.
                	boolean isLong = args[2].getAsBool();
                	String msg = args[1].getAsString();
                	if (isLong){
                		Toast.makeText(context.getActivity(), msg, Toast.LENGTH_LONG).show();
                	}else{
                		Toast.makeText(context.getActivity(), msg, Toast.LENGTH_SHORT).show();
                	}
                    break;
                //電話系の情報(IMEI, PhoneNumber, SoftwareVer, SimSerialNumber, SubscriberId)を返す
            	case 2:
                	TelephonyManager telephonyManager = (TelephonyManager)context.getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                	String IMEI = telephonyManager.getDeviceId();
                	String PhoneNumber = telephonyManager.getLine1Number();
                	String SoftwareVer = telephonyManager.getDeviceSoftwareVersion();
                	String SimSerialNumber = telephonyManager.getSimSerialNumber();
                	String SubscriberId = telephonyManager.getSubscriberId();
                	// Joins the five values with dots in the order IMEI, line number, software
                	// version, SIM serial, subscriber ID; String.format writes any null value as
                	// the text null.
                	rtnVal = FREObject.newObject(String.format("%s.%s.%s.%s.%s", IMEI, PhoneNumber, SoftwareVer, SimSerialNumber, SubscriberId));
                	break;
                //GCMのterminalTokenを取得する
            	case 3:
                	String regId;
            		Activity activity = context.getActivity();
            		// Any exception these checks throw is caught below, and its message becomes
            		// the result instead of an ID.
            		GCMRegistrar.checkDevice(activity);
                	GCMRegistrar.checkManifest(activity);
            		regId = GCMRegistrar.getRegistrationId(activity);
            		// An empty ID means the device is not registered yet; GCM registration runs
            		// asynchronously, so the ID read again right after register may still be empty
            		// and the caller can get an empty string.
            		if (regId.equals("")) {
            			GCMRegistrar.register(activity, ExtensionDataManager.SENDER_ID);
            			regId = GCMRegistrar.getRegistrationId(activity);
            		} else {
            			Log.i("AndroidExtensionFunction", "Already registered");
            		}
            		// Logs only whether an ID exists, never its value.
            		Log.i("AndroidExtensionFunction", "regId obtained: " + !regId.equals(""));
            		rtnVal = FREObject.newObject(regId);
            		break;
                //プッシュの種類を受け取る
            	case 4:
            		// Expects args[1], args[2] and args[3] as the league, venus and mission
            		// switches, saved together in one write.
            		boolean isPushLeague	= args[1].getAsBool();
            		boolean isPushVenus		= args[2].getAsBool();
            		boolean isPushMission	= args[3].getAsBool();
            		if ( dataManager != null ) 
            		{
                        dataManager.SetUsePushFlag( isPushLeague, isPushVenus, isPushMission );
            		} else {
            			Log.e("AndroidExtensionFunction", "ExtensionDataManager instance is null");
            		}
            		break;
            	//全体リーグプッシュ設定 取得
            	case 5:
            	    // Cases 5 to 7 return a Boolean FREObject; their else branch returns null
            	    // directly and skips the error handling at the end.
            	    if ( dataManager != null )
                    {
                        rtnVal = FREObject.newObject( dataManager.GetUsePushLeague() );
                    } else {
                        Log.e("AndroidExtensionFunction", "ExtensionDataManager instance is null");
                        return null;
                    }
            	    break;
            	//ヴィーナスプッシュ設定 取得
            	case 6:
                    if ( dataManager != null )
                    {
                        rtnVal = FREObject.newObject( dataManager.GetUsePushVenus() );
                    } else {
                        Log.e("AndroidExtensionFunction", "ExtensionDataManager instance is null");
                        return null;
                    }
                    break;
                //ミッションプッシュ設定 取得
            	case 7:
                    if ( dataManager != null )
                    {
                        rtnVal = FREObject.newObject( dataManager.GetUsePushMission() );
                    } else {
                        Log.e("AndroidExtensionFunction", "ExtensionDataManager instance is null");
                        return null;
                    }
                    break;
            	//バイブ
            	case 8:
            		Vibrator vibrator = (Vibrator)context.getActivity().getSystemService(Context.VIBRATOR_SERVICE);
            		// args[1] is the duration in milliseconds, passed straight to the vibrator.
            		int vib_time = args[1].getAsInt();
            		vibrator.vibrate(vib_time);
            		break;
            	//全体リーグプッシュ設定
            	case 9:
            	    // Cases 9 to 11 change one switch each, but saveSetting still rewrites all
            	    // three keys.
            	    boolean isLeague = args[1].getAsBool();
            	    if ( dataManager != null )
                    {
            	        dataManager.SetUsePushLeague(isLeague);
                    } else {
                        Log.e("AndroidExtensionFunction", "ExtensionDataManager instance is null");
                    }
            	    break;
            	//ヴィーナスプッシュ設定
            	case 10:
                    boolean isVenus = args[1].getAsBool();
                    if ( dataManager != null )
                    {
                        dataManager.SetUsePushVenus(isVenus);
                    } else {
                        Log.e("AndroidExtensionFunction", "ExtensionDataManager instance is null");
                    }
                    break;
                //ミッションプッシュ設定
            	case 11:
                    boolean isMission = args[1].getAsBool();
                    if ( dataManager != null )
                    {
                        dataManager.SetUsePushMission(isMission);
                    } else {
                        Log.e("AndroidExtensionFunction", "ExtensionDataManager instance is null");
                    }
                    break;
            	//ミッションプッシュ起動
            	case 12:
            		Activity activity2 = context.getActivity();
            		// The service receives args[1] under the extra "delay" and args[2] under
            		// "monsterName"; the call returns SUCCESS once the start request is made.
            		Intent i = new Intent(activity2, FinishMissonService.class);
            		int delayTime = args[1].getAsInt();
            		String monsterName = args[2].getAsString();
            		i.putExtra("delay", delayTime);
            		i.putExtra("monsterName", monsterName);
            		activity2.startService(i);
            		break;
            	default :
            		// An unknown type is not treated as an error: the caller gets a message string
            		// instead, for example 13 yields a text containing type=13.
            		rtnVal = FREObject.newObject(String.format("指定されたtype=%dの関数はサポートされていません。", function_type));
                	break;
    		}
    		// The only success exit; every exception path falls through to the shared handling
    		// below.
    		return rtnVal;
        }
        catch (FREWrongThreadException e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        catch (IllegalStateException e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        catch (FRETypeMismatchException e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        catch (FREInvalidObjectException e) {
            e.printStackTrace();
            message = e.getMessage();
        }
        catch (Exception e) {
            // This catch prints no stack trace, and its message is never empty, since a null
            // message still yields Exception=null, so this case always returns a string.
            message = "Exception=" + e.getMessage();
        }

        // For the specific exceptions above, a null or empty message leaves message empty, so
        // nothing is logged and null is returned.
        if ( !TextUtils.isEmpty(message) ) Log.e("AndroidExtensionFunction err", message);

        // エラーメッセージがあればそれを返し、空文字ならnullを返す
        try {
             if(!TextUtils.isEmpty(message)) {
                // 中身があるときだけ追加する。
                rtnVal = FREObject.newObject(message);
                return rtnVal;
             }
        } catch(Exception e) {
 
        }
 
        // Reached only when the exception had no message, or when wrapping the message as an
        // FREObject failed.
        return null;
    }
}
