/*
 * Checks whether the manifest and platform allow C2DM, then reads and changes the push-enabled
 * state kept in C2DMSettings. When that state changes, it sends register or unregister requests.
 * It also turns a notification launch intent into a query string for the target page. Status codes
 * are 1 for enabled, 0 for disabled and 2 for unavailable or unknown. getStatus and setStatus both
 * run isCheckRegister first.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.norratro.utils.android.AssetUtil;
import com.norratro.utils.android.RuntimeLog;

public abstract class C2dmStatusChecker implements C2dmControl {

	@Override
	public boolean isCheckRegister(final Context context){
		boolean ret = true;

		// マニフェストチェック
		ret = AssetUtil.hasPermission(context, context.getPackageName(), "com.google.android.c2dm.permission.RECEIVE");
		// The checks run in order: permission, SDK level, then service, and the first failure
		// returns false.
		if (!ret) {
			RuntimeLog.d("c2dm isCheckRegister: permission error");
			return false;
		}

		// バージョンチェック
		int sdkVersion = Build.VERSION.SDK_INT;
		// FROYO is API level 8, so anything older is rejected.
		if (Build.VERSION_CODES.FROYO > sdkVersion) {
			RuntimeLog.d("c2dm isCheckRegister: adnrdoid version error");
			return false;
		}

		// レシーバチェック
		ret = AssetUtil.hasService(context, "com.norratro.c2dm.C2DMReceiverService");
		if (!ret) {
			RuntimeLog.d("c2dm isCheckRegister: receiver class error");
			return false;
		}

		return true;
	}

	public int getStatus(final Context context) {

		if(!isCheckRegister(context))
		{
			return 2;
		}

		try {
			RuntimeLog.d("getStatus:");
			String gcmStatus = C2DMSettings.getGcmStatus(context);
			// With no stored status, equals throws on null, and the catch returns 2.
			if(gcmStatus.equals("true")){
				return 1;
			} else if(gcmStatus.equals("false")){
				return 0;
			} else {
				return 2;
			}

		} catch (Exception e) {
			RuntimeLog.e("getStatus e:" + e.toString());
			return 2;
		}
	}

	@Override
	public int setStatus(final Context context, final int status) {

		if(!isCheckRegister(context))
		{
			return 0;
		}

		RuntimeLog.d("setStatus:" + status);

		try {

			boolean    doUpdate = false;
			// On a first call nothing is stored yet, so this is 2 and either 0 or 1 differs,
			// forcing a request.
			int gcmStatus = getStatus(context);
			String gcmRetry = C2DMSettings.getRetryFlag(context);

			if(gcmStatus != status)
			{
				doUpdate = true;
			}

			// ステータスが更新されている or retryされているとき
			if(doUpdate || gcmRetry.equals("true"))
			{
				// プッシュのステータスを更新する
				if(status == 1)
				{
					final String senderId = C2DMSettings.getSenderId(context);
					C2DMSettings.register(context, senderId);
				}
				else
				{
					C2DMSettings.unregister(context);
				}

				// ステータス保存
				C2DMSettings.saveGcmStatus(context, status == 0 ? "false" : "true");
				// The flag stays "true" until saveRetryFlag("") or resetRetry clears it, so later
				// calls with the same status keep re-sending the request.
				C2DMSettings.saveRetryFlag(context, "true");
			}

		} catch (Exception e) {
			RuntimeLog.e("setStatus e:" + e.toString());

		}

		// The result is 0 on every path, including a failed check.
		return 0;
	}

	@Override
	public boolean isC2dmIntent(final Intent intent)
	{
		return intent.hasExtra("c2dm");
	}

	@Override
	public String buildTargetParams(final Intent intent)
	{
		// Example: u "12", g "34" and playtype "direct" give
		// targetPageCode=NOTIFICATION&userNotificationId=12&gameNotificationId=34&bootType=1.
		String targetParam = "targetPageCode=NOTIFICATION";
		if ( intent.hasExtra("user_notification") ) {
			targetParam = "targetPageCode=NOTIFICATION&userNotificationId=" + intent.getStringExtra("user_notification");
		}
		if ( intent.hasExtra("game_notification") ) {
			targetParam += "&gameNotificationId=" + intent.getStringExtra("game_notification");
		}

		if (intent.hasExtra("playtype") && intent.getStringExtra("playtype").equals("direct")) {
			targetParam += "&bootType=1";
		}else{
			targetParam += "&bootType=0";
		}

		return targetParam;
	}

}
