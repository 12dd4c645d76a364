/*
 * Handles C2DM traffic for the ticket app. onMessage hands each incoming intent to a
 * VersionTwoHandler bound to the inherited mainHandler. postServer posts a status, the
 * registration ID when one exists and appId to the registNotification URL. It then reads the body
 * chunk by chunk, decodes it as UTF-8 and parses it as JSON. It returns true only for a 2xx reply
 * whose stat field is "ok"; every other path, including any exception, ends in false.
 */
package com.norratro.ticket.c2dm;

import android.content.Context;
import android.content.Intent;

import com.norratro.c2dm.C2DMBaseService;
import com.norratro.c2dm.C2DMSettings;
import com.norratro.c2dm.message.VersionTwoHandler;
import com.norratro.service.PackageResource;
import com.norratro.utils.android.RuntimeLog;
import com.norratro.utils.service.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class C2dmServiceTicket extends C2DMBaseService {

	@Override
	public void onMessage(Context aContext, Intent intent) {
		RuntimeLog.d("********** C2DMServiceTicket onMessage");
    	new VersionTwoHandler(aContext, mainHandler).putIntent(intent);
	}
	
	@Override
	public boolean postServer( Context aContext, String aStatus ){
		//post先をセット
		String postUrl = RegistNotificationUrl.registNotificationUrl;

		try {
			String registrationId = C2DMSettings.getRegistrationId(aContext);
			// Status "1" needs a stored registration ID; any other status may be posted without
			// one.
			if(aStatus.equals("1") && ( registrationId == null || registrationId.length() <= 0)){
				RuntimeLog.d("postServer error registrationId write failed");
				return false;
			}
			//通信開始
			RuntimeLog.d("postServer url:"+postUrl);
			//httpコネクションを取得して
			HttpConnection http = new HttpConnection(0);
			//リトライ設定
			http.setRetries(-1);
			//デバグ
			http.setDebug(false);
			//コンテキストを入れる
			http.setContext(aContext);
			http.open( postUrl, 0, 2, 0 );
			//POSTするパラメータを指定する 
			//ステータスは必須
			http.setPostKey("status");
			http.setPostValue(aStatus);
			//registrationIdがあれば送る
			if(registrationId != null && registrationId.length() != 0){
				http.setPostKey("registrationId");
				http.setPostValue(registrationId);
			}
			//公開IDも毎回
			http.setPostKey("appId");
			http.setPostValue(aContext.getString(PackageResource.getInstance().getIdentifier("string", "ggee_AppId")));

			//コネクト
			http.connect();
			//レスポンスコードが200系でなければエラー
			if ( (http.getResponseCode() / 100) != 2) {
				// Integer division groups codes by hundreds: 204 / 100 = 2 passes, while 302 / 100
				// = 3 and 404 / 100 = 4 both fail.
				RuntimeLog.d("responce code:"+http.getResponseCode());
				return false;
			}
			//200系の場合
			try{
				// The body arrives in chunks: getBody returns the current chunk and readNextBody
				// moves on until getReadSize drops to 0.
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// read first block
				while(http.getReadSize() > 0){
					try {
						baos.write(http.getBody());
					} catch (IOException e) {
						return false;
					}
					//次の読み込み 読むものがなければreadSizeが0になる
					http.readNextBody();
				}
				
				String response;
				try {
					response = new String(baos.toByteArray(), "UTF-8");
				} catch (UnsupportedEncodingException e) {

					return false;
				}
				RuntimeLog.d("response:"+response);
				
				JSONObject jsonObj = new JSONObject(response);
				
				// JSONObject.getString throws if stat is absent; the inner catch logs that and the
				// method falls through to false.
				String stat = jsonObj.getString("stat");
				if(stat.equals("ok")){
					return true;
				}
			}catch (Exception e) {
				RuntimeLog.e("postServer e:"+e.toString());
			}
		} catch (Exception e) {
		}
		
		// Reached when stat is not "ok" or when an exception was caught.
		return false;

	}

}
