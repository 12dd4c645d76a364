/*
 * Runs the app version and maintenance check for a start screen, creating a new checker on each
 * call.
 */
package com.norratro.utils;

import android.app.Activity;

import com.norratro.ticket.AppVersionChecker;

/**
 * Start-up work that GgeeActivity runs on its own background thread: the app version and
 * maintenance check, which shows its dialog on the UI thread when the app may not go on.
 */
public class StartupTask {

    public void execute(Activity activity) {
        // The boolean result is discarded; the only effect comes from inside the checker.
        new AppVersionChecker().checkAppVersion(activity);
    }
}
