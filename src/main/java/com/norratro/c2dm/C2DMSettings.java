package com.norratro.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.service.NetworkUtil;

/**
 * Sends C2DM register/unregister requests and stores the registration state.
 */
public class C2DMSettings {


	/**
	 * Get the GCM send ID.
	 *
	 * @param context Application context.
	 * @return The configured sender ID in a custom environment, otherwise the default one.
	 */
	public static String getSenderId(final Context context) {

		// In a custom environment the sender id comes from getC2dmSenderId.
		if(NetworkUtil.isCustomEnvironment())
		{
			return ServiceManager.getInstance().getC2dmSenderId();
		}
		return senderid;
	}

	private static String senderid = "YOUR_SENDER_ID"; // APPID


	  /**
	   * Initiate c2d messaging registration for the current application
	   */
	  public static void register(final Context context,
			  final String senderId) {

		Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
	    // The app extra is a PendingIntent that identifies this application to the C2DM service.
	    registrationIntent.putExtra("app",
	        PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    registrationIntent.putExtra("sender", senderId);
	    registrationIntent.setPackage("com.google.android.gsf");
	    context.startService(registrationIntent);
	  }

	  /**
	   * Unregister the application.
	   */
	  public static void unregister(final Context context) {
	    Intent regIntent = new Intent(
	        "com.google.android.c2dm.intent.UNREGISTER");
	    regIntent.putExtra("app",
	        PendingIntent.getBroadcast(context, 0, new Intent(), 0));
	    regIntent.setPackage("com.google.android.gsf");
	    context.startService(regIntent);
	  }

	/**
	 * Get the saved registration id
	 * @param context		コンテキスト
	 * @return	保存しているレジストレーションID
	 */
	public static String getRegistrationId(final Context context) {
		return PrefStore.get(context, "registration_dm",
				"YOUR_PREF_KEY");
	}

	/**
	 * Remove the saved registration id
	 * @param context		コンテキスト
	 */
	public static void clearRegistrationId(final Context context) {
		// Clearing writes an empty string, so getRegistrationId then returns "" rather than
		// nothing.
		PrefStore.put( context, "registration_dm",
				"", "YOUR_PREF_KEY");
	}

	/**
	 * Save the registration id
	 * @param context		コンテキスト
	 * @param registrationId	保存するレジストレーションID
	 */
	public static void saveRegistrationId(final Context context, final String registrationId) {
		PrefStore.put( context, "registration_dm",
				registrationId, "YOUR_PREF_KEY");
	}

	/**
	 * Get the saved gcm status
	 * @param context		コンテキスト
	 * @return	保存しているgcmステータス
	 */
	public static String getGcmStatus(final Context context) {
		return PrefStore.get(context, "gcm_status",
				"YOUR_PREF_KEY");
	}

	/**
	 * Save the gcm status
	 * @param context		コンテキスト
	 * @param status					保存するプッシュ通知のステータス
	 */
	public static void saveGcmStatus(final Context context, final String status) {
		PrefStore.put( context, "gcm_status",
			status, "YOUR_PREF_KEY");
	}

	/**
	 * Get the saved retry flag; "true" when the app version code changed since it was saved
	 * @param context		コンテキスト
	 * @return リトライフラグ（true or false）
	 */
	public static String getRetryFlag(final Context context) {

		String gcmStatus = PrefStore.get(context, "gcm_retry",
									   "YOUR_PREF_KEY");
		String gcmVC = PrefStore.get(context, "gcm_version_code",
				"YOUR_PREF_KEY");
		// If the version lookup or parsing throws, the saved flag is returned unchanged.
		try{
			//アプリバージョンチェック
			int    intgcmVC = 0;
			// A missing or empty stored version counts as 0. Example: a stored "3" with installed
			// version code 4 returns "true", while a stored "4" returns the saved flag.
			if(gcmVC != null && gcmVC.length() != 0){
				intgcmVC = Integer.parseInt(gcmVC);
			}
			if(intgcmVC != context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode){
				gcmStatus = "true";
			}

		} catch (Exception e) {
		}
		return gcmStatus;
	}

	/**
	 * Reset the retry
	 * @param context		コンテキスト
	 */
	public static void resetRetry(final Context context) {
		// Resetting stores an empty flag and the current version, so getRetryFlag is not "true"
		// until the version code changes.
		PrefStore.put( context, "gcm_retry",
			"", "YOUR_PREF_KEY");
		saveVersionCode(context);
	}

	/**
	 * Save the retry flg
	 * @param context		コンテキスト
	 * @param flg		フラグ
	 */
	public static void saveRetryFlag(final Context context, final String flg) {
		PrefStore.put( context, "gcm_retry",
				flg, "YOUR_PREF_KEY");
		// Only an empty flag records the current version code, which ends the version-change retry
		// until the version code changes again.
		if(flg != null && flg.length() == 0){
			saveVersionCode(context);
		}
	}

	/**
	 * Save the verCode
	 * @param context		コンテキスト
	 */
	private static void saveVersionCode(final Context context)
	{
		try{
			//アプリバージョン保存
			PrefStore.put(context, "gcm_version_code",
					Integer.toString(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode), "YOUR_PREF_KEY");
		}catch(Exception e){
		}
	}

}
