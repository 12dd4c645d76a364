// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.BrowserInterceptor): the app's
// own activity, started in place of the browser.
package jp.privavio.tracking.sp.android;

import android.content.Context;

public interface BrowserInterceptor {
	void startActivity(Context context);
}
