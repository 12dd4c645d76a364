// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.utils.PrivaVioDevice): the
// device id is the SHA-1 (hex) of the device's ANDROID_ID, or "" when it has none.
package jp.privavio.tracking.sp.android.utils;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;

public final class PrivaVioDevice {
	private PrivaVioDevice() {
	}

	public static String getId(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return "";
		}
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes("UTF-8"))) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			return "";
		}
	}
}
