// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.Application): the per-app
// browser settings, as the SDK's server would hand them out.
package jp.privavio.tracking.sp.android;

import jp.privavio.tracking.sp.android.code.BrowserStatus;

public class Application {
	private final String notOpenBrowserVersion;
	private final BrowserStatus browserStatus;

	public Application(String notOpenBrowserVersion, BrowserStatus browserStatus) {
		this.notOpenBrowserVersion = notOpenBrowserVersion;
		this.browserStatus = browserStatus;
	}

	public String getNotOpenBrowserVersion() {
		return notOpenBrowserVersion;
	}

	public BrowserStatus getBrowserStatus() {
		return browserStatus;
	}
}
