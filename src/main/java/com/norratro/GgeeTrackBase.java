/*
 * Base activity whose one helper picks the game activity to start, preferring the created SDK's
 * setting over the manifest.
 */
package com.norratro;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.norratro.utils.ActivityTrackSimpleBase;
import com.norratro.utils.android.RuntimeLog;

/**
 * Base of the SDK's own launcher screens, which start the game when they are done.
 */
public class GgeeTrackBase extends ActivityTrackSimpleBase {

	/**
	 * The game activity to start: the class name given to {@link GgeeSdk#createInstance}, or, before
	 * the SDK is created, this activity's meta-data "game_launch_activity".
	 *
	 * @return the class name, or null when neither is set
	 */
	protected String getGameLaunchName() {
		GgeeSdk sdk = GgeeSdk.getInstance();
		// A created SDK with a class name wins; the meta-data is read only when there is none.
		if (sdk != null && sdk.getClassName() != null) {
			return sdk.getClassName();
		}
		try {
			// Without GET_META_DATA, metaData comes back null. getString gives null when the key
			// is absent.
			ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
			if (info.metaData != null) {
				return info.metaData.getString("game_launch_activity");
			}
		} catch (PackageManager.NameNotFoundException e) {
			RuntimeLog.e("getGameLaunchName error", e);
		}
		return null;
	}
}
