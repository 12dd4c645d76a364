/*
 * Tells the server about this device's push registration, as one of the handlers GgeeSdk adds to
 * C2dmManager. onStart only logs. postServer reads the stored registration ID and POSTs status,
 * registrationId and appId to the notification URL. It returns true only when the HTTP status is
 * 2xx and the JSON reply has "stat" equal to "ok"; every other path returns false.
 */
package com.norratro;

import android.content.Context;
import android.content.Intent;

import com.norratro.c2dm.C2DMSettings;
import com.norratro.service.ServiceManager;
import com.norratro.ticket.c2dm.C2dmServiceTicket;
import com.norratro.ticket.c2dm.RegistNotificationUrl;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * @class C2dmRegistrationReceiver for GGEE
 *
 */
public final class C2dmRegistrationReceiver extends C2dmServiceTicket {

	/**
	 * Constructor
	 *
	 */
	public C2dmRegistrationReceiver() {
	    // 何もしない
	}

	/*
	 * ServiceをStartする。
	 */
	@Override
	public void onStart(final Context context, final Intent intent, final int startId) {
		RuntimeLog.d("********** C2DMServiceGgee onStart");
	}

	/*
	 * サーバ側にPostで登録通知を行う
	 */
	@Override
	public boolean postServer(final Context context, final String status) {
		// URLの取得
		String url = RegistNotificationUrl.registNotificationUrl;
		try{
			// RegistIdの取得
			String registId = C2DMSettings.getRegistrationId(context);
			// Status "1" needs a stored registration ID, so a null or empty one fails before any
			// request is made; a null status throws here and the outer catch returns false.
			if (status.equals("1") && (registId == null || registId.length() <= 0)) {
		    	// ステータスがONでなのにregistIdが空の場合
		    	RuntimeLog.d("postServer error registrationId write failed");
		        return false;
			}

			RuntimeLog.d("postServer url:"+url);
			HttpConnection conn = new HttpConnection(0);
			conn.setRetries(-1);
			conn.setDebug(false);
			conn.setContext(context);
			conn.open(url, 0, 2, 0);
			conn.setPostKey("status");
			conn.setPostValue(status);
			// registIdの設定がある場合
			if(registId != null && registId.length() != 0){
			    // A status other than "1" with no registration ID still posts, just without this
			    // key.
			    conn.setPostKey("registrationId");
			    conn.setPostValue(registId);
			}
			conn.setPostKey("appId");
			conn.setPostValue(ServiceManager.getInstance().getAppId());
			conn.connect();
			// Integer division keeps only the status class: 204/100 is 2 and passes, while 302/100
			// is 3 and fails.
			if(conn.getResponseCode()/100 != 2){
				RuntimeLog.d("responce code:"+conn.getResponseCode());
				return false;
			}
			try{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				// Appends each chunk from the connection until it reports a read size of zero, so
				// an empty body yields an empty string.
				while(conn.getReadSize() > 0){
					try {
						body.write(conn.getBody());
					} catch (IOException e) {
						return false;
					}
					conn.readNextBody();
				}
				String rec ;
				try {
					rec = new String(body.toByteArray(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return false;
				}
				RuntimeLog.d("response:"+rec);
				JSONObject json = new JSONObject(rec);
			    // A reply without "stat", or a body that is not JSON, throws into the catch below,
			    // which logs it and falls through to false.
			    String remoteres = json.getString("stat");
			    // OKの場合のみTrue
			    if(remoteres.equals("ok")){
			    	return true;
				}
			} catch (Exception e) {
			    RuntimeLog.e("postServer e:" + e.toString());
			}
		}catch(Exception e) {
			// 何もしない
		}
		return false;
	}

}
