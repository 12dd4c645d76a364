// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.Browser): how the app was
// reached: through a browser referrer, or with the browser forced by the launching activity.
package jp.privavio.tracking.sp.android;

public enum Browser {
	referrer, activityAndForce
}
