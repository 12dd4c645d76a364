// Stand-in for the Google Play services advertising id client
// (com.google.android.gms.ads.identifier.AdvertisingIdClient). Without the Play services package
// (com.google.android.gms) installed it throws GooglePlayServicesNotAvailableException, as the
// real client does; with it, the id is a name-based UUID of the device's ANDROID_ID and ad
// tracking is not limited.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient {
	/** The connection result code for a missing Play services package. */
	private static final int SERVICE_MISSING = 1;

	public static final class Info {
		private final String id;
		private final boolean limitAdTracking;

		public Info(String id, boolean limitAdTracking) {
			this.id = id;
			this.limitAdTracking = limitAdTracking;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context)
			throws IOException, GooglePlayServicesNotAvailableException, GooglePlayServicesRepairableException {
		// There is no main-thread check here, so this answers from any thread, while the Play
		// services client throws IllegalStateException on the main thread.
		try {
			context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new GooglePlayServicesNotAvailableException(SERVICE_MISSING);
		}
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			throw new IOException("no device id");
		}
		return new Info(UUID.nameUUIDFromBytes(androidId.getBytes("UTF-8")).toString(), false);
	}
}
