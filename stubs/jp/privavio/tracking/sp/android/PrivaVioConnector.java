// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.PrivaVioConnector): nothing is
// sent; each launch measurement and event is counted in the SDK preference file and logged (tag
// "PrivaVio") with the device id.
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;

public class PrivaVioConnector {

	public static void track(Context context) {
		Log.d(Service.name.getText(), "track launch:" + count(context, "track") + " udid:" + PrivaVioDevice.getId(context));
	}

	public static void event(Context context, String name) {
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException("event name is required");
		}
		Log.d(Service.name.getText(), "event:" + name + " count:" + count(context, "event." + name) + " udid:"
				+ PrivaVioDevice.getId(context));
	}

	private static int count(Context context, String key) {
		SharedPreferences sp = context.getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE);
		int n = sp.getInt(key, 0) + 1;
		sp.edit().putInt(key, n).commit();
		return n;
	}
}
