/*
 * Wraps the ticket package's version checker and returns its checkAppVersion result unchanged
 * under the name isLatestVersion, adding no checks of its own.
 */
package com.norratro.utils;

import android.app.Activity;

/**
 * The version and maintenance check under the name the Kakao splash uses. isLatestVersion is
 * checkAppVersion: false when the update or maintenance dialog has been shown.
 */
public class AppVersionChecker extends com.norratro.ticket.AppVersionChecker {

    public boolean isLatestVersion(Activity activity) {
        return checkAppVersion(activity);
    }
}
