/*
 * One method, which the tap receiver calls with the notification's intent.
 */
package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Handles the tap on a push notification.
 */
public interface C2DMNotification {

	void showNotification(Context context, Intent intent);
}
