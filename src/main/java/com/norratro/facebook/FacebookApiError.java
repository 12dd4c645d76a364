/*
 * Default FacebookInterface: writes each error code and message to the error log and does nothing
 * more.
 */
package com.norratro.facebook;

import com.norratro.utils.android.RuntimeLog;

/**
 * The SDK's handler of Facebook API errors: logs them.
 */
public class FacebookApiError implements FacebookManager.FacebookInterface {

    @Override
    public void onApiError(int code, String message) {
        RuntimeLog.e("Facebook API error code:" + code + " message:" + message);
    }
}
