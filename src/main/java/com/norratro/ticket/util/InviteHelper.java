/*
 * Captures an invite code from an incoming link and reports it to the server once the user is
 * logged in. handleInviteIntent stores the "iv" query parameter in preferences and calls
 * postInviteNotice. postInviteNotice reads the code back and, if a session exists, starts a thread
 * that requests the extinvitenotice endpoint. The stored code is emptied only after a 2xx reply,
 * so a failed or skipped report leaves it for a later call.
 */
package com.norratro.ticket.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PrefStore;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;
import com.norratro.utils.service.SessionCookieUtil;

public class InviteHelper {
	
	public static void handleInviteIntent(Context context, Intent intent) {
		try {
			Uri uri = intent.getData();
			if(uri != null){
				String inviteCode = uri.getQueryParameter("iv");
				if(inviteCode != null && inviteCode.length() > 0){
					// The code is stored before posting so that it survives when the user is not
					// yet logged in and postInviteNotice skips the request.
					PrefStore.putString(context, "iv_code", inviteCode, "PREF_PASSWORD_PLACEHOLDER_2");
					postInviteNotice(context);
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("checkInvite error", e);
		}
	}
	
	public static void postInviteNotice(final Context context) {
		try {
			String inviteCode = PrefStore.getString(context, "iv_code", "PREF_PASSWORD_PLACEHOLDER_2");
			if(inviteCode != null && inviteCode.length() > 0){
				if (TicketLoaderUtil.isLogin( context, ServiceManager.getInstance().getServerAddress())) {
					// The request runs off the calling thread; postInviteNotice returns right
					// after start without waiting for the result.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								ServiceEndpoints endpoint = ServiceEndpoints.getInstance();
								// The code is URL-encoded before it is appended; for example "a b"
								// becomes "a%20b".
								String url = endpoint.getJacket( 2 ) + String.format("jacket/1.0.0/rest/extinvitenotice/%s", Uri.encode(inviteCode));
								SessionCookieUtil.getKey( context, url, true, true );
								HttpConnection http = new HttpConnection(0);
								http.setRetries( -1 );
								http.setContext(context);
								http.open( url, 0, 2, 0 );
								http.connect();
								//200系でなければエラー
								if ( (http.getResponseCode() / 100) != 2) {
									RuntimeLog.e("checkInvite HTTP request error");
								}else {
									RuntimeLog.e("checkInvite HTTP request success");
									// An empty code makes later postInviteNotice calls skip, since
									// they need a non-empty one.
									PrefStore.putString(context, "iv_code", "", "PREF_PASSWORD_PLACEHOLDER_2");
								}
							} catch (Exception e) {
								RuntimeLog.e("checkInvite HTTP Exception", e);
							}
						}
					});
					thread.start();
				}
			}
		} catch (Exception e) {
			RuntimeLog.e("checkInvite error", e);
		}
	}

}
