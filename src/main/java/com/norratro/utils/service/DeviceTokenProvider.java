/*
 * Computes the token on the calling thread, between two posts to the handler that show and then
 * dismiss a non-cancelable wait dialog. The posts run in the order given. If the caller is itself
 * on the handler's thread, both posts run only after the token has been returned.
 */
package com.norratro.utils.service;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.norratro.utils.android.RuntimeLog;

import java.security.MessageDigest;

/**
 * PayPal決済用デバイストークン
 * The token is the SHA-256 (hex) of the device's unique id, so it is stable per device. A wait
 * dialog is shown on the handler's thread while it is made.
 */
public class DeviceTokenProvider {

	public String getDeviceToken(Handler handler, final Context context, final String waitMessage) {
		// The one-element array lets the first Runnable store the dialog where the dismiss
		// Runnable can find it.
		final ProgressDialog[] dialog = new ProgressDialog[1];
		handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					dialog[0] = ProgressDialog.show(context, null, waitMessage, true, false);
				} catch (Exception e) {
					RuntimeLog.e("device token dialog error", e);
				}
			}
		});
		String token = "";
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest(UniqueIdUtil.getUniqueID(context).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : d) {
				// Each byte becomes two lowercase hex digits (byte -1 gives "ff"), so the 32-byte
				// digest makes a 64-character token. Any failure leaves the token as "".
				sb.append(String.format("%02x", b & 0xff));
			}
			token = sb.toString();
		} catch (Exception e) {
			RuntimeLog.e("getDeviceToken error", e);
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (dialog[0] != null) {
					dialog[0].dismiss();
				}
			}
		});
		return token;
	}
}
