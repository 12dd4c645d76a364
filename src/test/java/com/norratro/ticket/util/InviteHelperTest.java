/*
 * Drives an invite link through the running app against StubServer and checks both where the code
 * is kept and what the server records. openLink resolves the view intent through the package
 * manager and starts the activity that receives it. It then hands the intent that activity
 * forwards to the already running GgeeActivity through newIntent. The test starts the app twice,
 * first with the cookie store emptied and then with a session cookie set. After each start it
 * compares the code kept in PrefStore with the notices the server recorded.
 */
package com.norratro.ticket.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.webkit.CookieManager;

import com.norratro.GgeeActivity;
import com.norratro.service.ServiceManager;
import com.norratro.utils.android.PrefStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;

import com.norratro.StartChain;
import stubserver.AppStart;
import stubserver.StubServer;

/**
 * An invite link opened while the app runs (?iv=CODE, through the manifest's link filter) is kept until the
 * user is logged in, then posted to the jacket server (HTTPS) and forgotten once the server took it.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteHelperTest {

	/** Opens the invite link as Android does: the manifest's link filter names the activity that gets it. */
	private static void openLink(ActivityController<GgeeActivity> running, String code) throws Exception {
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("ggee-ticket-gg://launch/1666/?iv=" + code));
		// resolveActivity gives the activity the manifest's filter names for this URI; if no
		// filter matches, it returns null and this line fails with a NullPointerException.
		ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
		link.setClassName(target.packageName, target.name);
		Activity opened = StartChain.start(link, false).get();
		// The receiving activity must pass the link on to GgeeActivity as the first activity it
		// starts, or the assertion below fails.
		Intent next = shadowOf(opened).getNextStartedActivity();
		assertEquals(GgeeActivity.class.getName(), next.getComponent().getClassName());
		// newIntent delivers the forwarded intent to the instance that is already running instead
		// of creating a new one, which is the path a link takes while the app is open.
		StartChain.runAndWait(() -> running.newIntent(next));
	}

	private static String storedCode(GgeeActivity activity) {
		// The third argument is the password the value is kept under; an empty result means no
		// code is kept, as the check after the post shows.
		return PrefStore.getString(activity, "iv_code", "PREF_PASSWORD_PLACEHOLDER_2");
	}

	@Test
	public void inviteCodeIsPostedOnceLoggedInAndThenForgotten() throws Exception {
		StubServer server = StubServer.start();
		server.reset();
		CookieManager.getInstance().removeAllCookies(null);
		// The code is issued for the inviter's user number, which the server later reports back as
		// "inviter" in the notice.
		String code = server.createInviteCode(server.userNo("alice@example.com"), "1666");

		// not logged in: the login page is shown and the code is only kept
		ActivityController<GgeeActivity> first = AppStart.launch();
		StartChain.runAndWait(first::setup);
		openLink(first, code);
		assertTrue(server.getInviteNotices().isEmpty());
		assertEquals(code, storedCode(first.get()));

		// the login page sets the session; the next start posts the kept code
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
				server.signIn("bob@example.com") + "; Secure");
		ActivityController<GgeeActivity> second = AppStart.launch();
		StartChain.runAndWait(second::setup);
		List<Map<String, String>> notices = server.getInviteNotices();
		assertEquals(1, notices.size());
		assertEquals(code, notices.get(0).get("code"));
		assertEquals(server.userNo("alice@example.com"), notices.get(0).get("inviter"));
		assertEquals(server.userNo("bob@example.com"), notices.get(0).get("invitee"));
		// Empty here means the app dropped the code once the server accepted it.
		assertEquals("", storedCode(second.get()));

		// logged in, a code the server refuses is kept for a later try
		openLink(second, "unknown1");
		assertEquals("unknown1", storedCode(second.get()));
		// The count stays at one, so the refused code added no notice.
		assertEquals(1, server.getInviteNotices().size());
	}
}
