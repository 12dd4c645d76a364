/*
 * Follows the session cookie through SessionCookieUtil in one run. It is read from CookieManager
 * for the ticket server base, copied to the jacket host, restored from the shared store after all
 * cookies are gone, and then replaced by a newer session. getKey's last flag turns on the lookup
 * in the shared store; once restored, the session is found again without the flag.
 */
package com.norratro.utils.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.CookieManager;

import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionCookieUtilTest {
	private static final String KEY = "ryoma_app_store_session_key=s3ss10n";

	@Test
	public void keepsTheSessionCookieAndSharesIt() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ServiceEndpoints.getInstance().setServerAndRegion(1, 2);
		// These settings decide which address getServerAddress returns just below.
		ServiceManager.getInstance().setServiceType(2);
		String base = ServiceManager.getInstance().getServerAddress();
		CookieManager cm = CookieManager.getInstance();
		// the ticket login page has set the cookie on the ticket server base
		cm.setCookie(base, "lang=ja");
		cm.setCookie(base, KEY + "; Secure");
		// Only the session cookie comes back: not the lang cookie next to it, and without the
		// Secure attribute.
		assertEquals(KEY, SessionCookieUtil.getKey(activity, base, true, false));

		// GgeeActivity shares it; the jacket view copies it to the jacket host
		NetworkUtil.setup(activity, "nvme0oda4tyu3gjs");
		String jacket = ServiceUrls.getJacketRoot();
		assertNull(cm.getCookie(jacket));
		// copyKey returns the session it copied; before the copy, the jacket host had no cookie at
		// all.
		assertEquals(KEY, SessionCookieUtil.copyKey(jacket, base));
		assertTrue(cm.getCookie(jacket).contains(KEY));

		// a new process without cookies gets it back from the share
		cm.removeAllCookies(null);
		assertEquals("", SessionCookieUtil.getKey(activity, base, true, false));
		assertEquals(KEY, SessionCookieUtil.getKey(activity, base, true, true));
		assertEquals(KEY, SessionCookieUtil.getKey(activity, base, true, false));

		// a new session from a server response replaces the shared one
		SessionCookieUtil.setSharedKey(activity, "ryoma_app_store_session_key=n3w; Path=/; Secure");
		cm.removeAllCookies(null);
		assertEquals("ryoma_app_store_session_key=n3w", SessionCookieUtil.getKey(activity, base, true, true));
	}
}
