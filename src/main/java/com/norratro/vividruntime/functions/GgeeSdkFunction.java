/*
 * Acts as one native function for the AIR side: args[0] is an integer command code, and some codes
 * also read a string from args[1]. Each call first gives the shared GgeeSdkAPI singleton the
 * current activity, then dispatches on the code. The codes start token, purchase, history or
 * player-id requests, open SampleActivity, show a toast, read or clear stored purchase data, or
 * show a menu dialog. The caller gets back SUCCESS, a data string, an error message, or null.
 */
package com.norratro.vividruntime.functions;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREInvalidObjectException;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.adobe.fre.FREWrongThreadException;
import com.norratro.vividruntime.GgeeSdkAPI;
import com.norratro.vividruntime.gg_1666.SampleActivity;
import com.norratro.vividruntime.menu.MenuDialogInterface;

public class GgeeSdkFunction implements FREFunction {
	
	private static String TAG = "GgeeSdkFunction";
	private String RETURN_VALUE = "SUCCESS";

	private Activity  activity;
	private MenuDialogInterface mDialogInterface;
	public GgeeSdkFunction() {
		
	}

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		FREObject rtnVal = null;
		String message = "";
		try {
			rtnVal = FREObject.newObject(RETURN_VALUE);
			// A missing args[0] throws ArrayIndexOutOfBoundsException. The final catch handles it,
			// so the caller receives text starting with "Exception=".
			int functionType = args[0].getAsInt();
			
			// The activity is read from the context on every call and handed to the SDK before
			// dispatch, so each command acts on the activity current at call time.
			this.activity = context.getActivity();
			GgeeSdkAPI.GetInstance().SetExtPlay();
			GgeeSdkAPI.GetInstance().SetActivity(activity);
			// The menu helper is built once per function instance, using the first call's
			// activity, and reused after that.
			initDialogInterface(activity);
			switch(functionType){
			case 0:
				break;
			case 1:
				GgeeSdkAPI.GetInstance().RequestAccessToken();
				break;
			case 2:
				GgeeSdkAPI.GetInstance().RequestUpdateAccessToken();
				break;
			case 3: {
				Intent intent = new Intent(activity,SampleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
				} break;
			// Like code 3, but args[1] is passed as the itemCode extra. With
			// FLAG_ACTIVITY_SINGLE_TOP, an instance already on top gets the intent through
			// onNewIntent instead of being created again.
			case 4: {
				Intent intent = new Intent(activity,SampleActivity.class);
				intent.putExtra("itemCode", args[1].getAsString());
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(intent);
				} break;

			case 5: {
				GgeeSdkAPI.GetInstance().RequestIsPurchase(args[1].getAsString());
				}break;
			case 6 : {
				GgeeSdkAPI.GetInstance().RequestIdPaymentId(args[1].getAsString());
				}break;
			case 7 : {
				GgeeSdkAPI.GetInstance().RequestHistory();
				}break;
			case 8:
				GgeeSdkAPI.GetInstance().RequestGgeeSdkStaticFieldDump();
				break;
			case 9:
				Toast.makeText(context.getActivity(),args[1].getAsString(), Toast.LENGTH_SHORT).show();
				break;
			// Codes 10 and 11 replace SUCCESS with the string the SDK returns, so the caller reads
			// the data straight from the return value.
			case 10:
				GgeeSdkAPI.GetInstance().SetActivity(activity);
				rtnVal = FREObject.newObject(GgeeSdkAPI.GetInstance().GetIsPurchaseData());
				break;
				
			case 11:
				GgeeSdkAPI.GetInstance().SetActivity(activity);
				rtnVal = FREObject.newObject(GgeeSdkAPI.GetInstance().GetPurchaseData());
				break;
				
		    case 12:
				GgeeSdkAPI.GetInstance().SetActivity(activity);
				GgeeSdkAPI.GetInstance().clearPurchaseData();
				break;

		    case 13: {
				GgeeSdkAPI.GetInstance().SetActivity(activity);
				GgeeSdkAPI.GetInstance().RequestPlayerId();
			    }break;
		    case 14:
		    	// Only the log line depends on this check; showDialog runs on every code 14 call,
		    	// using this function's click listener.
		    	if(mMenuDialogListener != null)
		    		Log.i("MenuDailog", "mDialogInterface.showDialog");
		    	mDialogInterface.showDialog(this.activity, mMenuDialogListener);
		    break;
			default:
				// The format string has no placeholder, so an unknown code such as 99 returns just
				// "function undefind!" without the number.
				rtnVal = FREObject.newObject(String.format("function undefind!", functionType));
				return rtnVal;
			}
			return rtnVal;

		} catch (FREWrongThreadException e) {
			e.printStackTrace();
			message = e.getMessage();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			message = e.getMessage();
		} catch (FRETypeMismatchException e) {
			e.printStackTrace();
			message = e.getMessage();
		} catch (FREInvalidObjectException e) {
			e.printStackTrace();
			message = e.getMessage();
		} catch (Exception ex) {
			// This branch always yields a non-empty message, even when getMessage() is null,
			// because of the prefix.
			message = "Exception=" + ex.getMessage(); 
		}
		
		// A non-empty message means a catch ran. It is logged and returned in place of SUCCESS,
		// and Exception messages get an "Exception=" prefix. A caught exception with an empty or
		// null message, or a failure building the result, yields null.
		if(TextUtils.isEmpty(message) == false) {
			Log.e("GgeeSdkFunction err", message);
		}
		try {
			if (TextUtils.isEmpty(message) == false) {
				rtnVal = FREObject.newObject(message);
				return rtnVal;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
	/**
	 * Maps the clicked row index to a command id through mDialogInterface, then opens the user-id
	 * dialog, opens My Page, or ends the process. Any exception is logged and the dialog callback
	 * returns normally.
	 */
	DialogInterface.OnClickListener mMenuDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
      	  try{
      		  int submenuId = mDialogInterface.getCommandId(item);
      		  switch(submenuId){
      		  case MenuDialogInterface.SUBMENU_USERID:
      			  Log.d("MenuDialogInterface" , "SUBMENU_MYPAGE");
      			  GgeeSdkAPI.GetInstance().SetActivity(activity);
      			  GgeeSdkAPI.GetInstance().displayGgeeUserIdDialog();
      			  break;
      		  case MenuDialogInterface.SUBMENU_MYPAGE:
      			  Log.d("MenuDialogInterface" , "SUBMENU_USERID");
      			  GgeeSdkAPI.GetInstance().SetActivity(activity);
      			  GgeeSdkAPI.GetInstance().DisplayMyPage();
      			  break;
      		  case MenuDialogInterface.SUBMENU_EXIT:
      			  Log.d("MenuDialogInterface" , "SUBMENU_EXIT");
      			  // killProcess on this process's own pid ends it at once, so System.exit and the
      			  // break after it normally do not run.
      			  android.os.Process.killProcess(android.os.Process.myPid());
      			  System.exit(1);
      			  break;
      		  default:
      			  break;
      		  }
      	  }catch(Exception e){
      	  		Log.e(TAG ,  "Dialog Liatener error");
      	  		e.printStackTrace();
      	  }
        }
      };
      private void initDialogInterface(Context context){
    	  Log.i("initDailog", "init dialog interface");
  		// The check is made only against null, so the Context passed on later calls is ignored.
  		if(mDialogInterface == null){
  			mDialogInterface = new MenuDialogInterface(context);
  		}
  	}
}
