// Stand-in for the privavio tracking SDK (jp.privavio.tracking.sp.android.Virgin): first-launch browser
// hand-off. The reference URL is the redirect URL with the device id ("udid") appended; how the
// app was reached is the "Browser" value in the SDK preference file.
package jp.privavio.tracking.sp.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import jp.privavio.tracking.sp.android.bland.Service;
import jp.privavio.tracking.sp.android.utils.PrivaVioDevice;

public class Virgin {

	protected boolean equalsOfBlowser(Context context, Browser browser) {
		String mode = context.getSharedPreferences(Service.preference.getText(), Context.MODE_PRIVATE)
				.getString("Browser", null);
		return browser.name().equals(mode);
	}

	/**
	 * Opens the reference URL in the browser; with no redirect URL nothing is opened.
	 */
	protected void openBrowserVirgin(Context context, String redirectUrl) {
		String url = createReference(context, redirectUrl).getUrl();
		Log.d(Service.name.getText(), "openBrowserVirgin url:" + url);
		if (url != null) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}

	protected Reference createReference(Context context, String redirectUrl) {
		if (redirectUrl == null || redirectUrl.length() == 0) {
			return new Reference(null);
		}
		String sep = redirectUrl.indexOf('?') < 0 ? "?" : "&";
		return new Reference(redirectUrl + sep + "udid=" + Uri.encode(PrivaVioDevice.getId(context)));
	}
}
