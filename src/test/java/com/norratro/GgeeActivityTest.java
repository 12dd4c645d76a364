/*
 * Robolectric tests of how GgeeActivity starts and what it refuses. Each test begins from
 * StartChain.device, which returns the stub server. The first test goes through the whole start
 * chain with launch. refused instead makes a fresh SDK with GgeeSdk.createInstance and opens
 * GgeeActivity directly, so one bad setting can be tried at a time. A refusal must leave only the
 * finish dialog on screen, and assertRefused clears the recorded dialogs after each one so later
 * checks see the newest.
 */
package com.norratro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;

import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.sns.GameMenuWebView;
import com.norratro.ticket.TicketLoaderWebView;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

import stubserver.StubServer;

/**
 * The app's start (launcher → ExtensionAppEntry → InitActivity → GgeeSdk.createInstance →
 * GgeeActivity): the login page without a session, the game menu with one, and the set-ups that
 * GgeeActivity refuses with its finish dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class GgeeActivityTest {
	/**
	 * Passed as the app class argument to GgeeSdk.createInstance in refused.
	 */
	private static final String APP_CLASS = "com.norratro.vividruntime.gg_1666.ExtensionAppEntry";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		// Prepares the device for a start and keeps the stub server that the later signIn call
		// registers a session on.
		server = StartChain.device();
	}

	@Test
	public void showsTheLoginPageWithoutSessionAndTheGameMenuWithOne() throws Exception {
		// The first launch runs with no session, so the screen must hold the ticket login view.
		Activity screen = StartChain.launch().get();
		assertTrue(screen instanceof GgeeActivity);
		TicketLoaderWebView login = StartChain.find(screen.getWindow().getDecorView(), TicketLoaderWebView.class);
		StartChain.PostingWebView page = Shadow.extract(login);
		// The login page is reached by a POST, so the shadow records its URL and form body, and
		// the body must carry this app's id 1666 between other fields.
		assertEquals(ServiceManager.getInstance().getServerAddress() + "view/ticket/signIn.html", page.postedUrl);
		assertTrue(page.postedBody, page.postedBody.contains("&applicationId=1666&"));
		// Starting also leaves a .nomedia file in the ticket root directory.
		assertTrue(new File(TicketLoaderUtil.getRootDir(screen) + "/.nomedia").isFile());

		// After sign-in a relaunch finds a session: the login view is gone, the game menu posts to
		// the social redirect URL, and no dialog is shown.
		StartChain.signIn(server, "menu@example.com");
		screen.finish();
		screen = StartChain.launch().get();
		assertTrue(screen instanceof GgeeActivity);
		assertNull(StartChain.find(screen.getWindow().getDecorView(), TicketLoaderWebView.class));
		GameMenuWebView menu = StartChain.find(screen.getWindow().getDecorView(), GameMenuWebView.class);
		StartChain.PostingWebView news = Shadow.extract(menu);
		assertEquals(ServiceUrls.getSocialRedirectUrl(), news.postedUrl);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The screen shows only the finish dialog with this message, whose OK closes it. */
	private static void assertRefused(Activity screen, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(message, dialog);
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		// A refused start shows no web view of any kind.
		assertNull(StartChain.find(screen.getWindow().getDecorView(), WebView.class));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click's effect is posted to the main looper, so the looper must be idled before
		// isFinishing can turn true.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// Clears recorded dialogs so the next check cannot mistake this one for the latest.
		ShadowDialog.reset();
	}

	/** Opens GgeeActivity on an SDK made for this context and service, as InitActivity does. */
	private void refused(Context context, int serviceId, String message) throws Exception {
		// Replaces the SDK instance with one made for the given context and service id before
		// GgeeActivity is started without the launcher chain.
		GgeeSdk.createInstance(context, R.xml.ggee_config, "Game", R.drawable.icon, APP_CLASS, serviceId);
		assertRefused(StartChain.start(new Intent(context, GgeeActivity.class), true).get(), message);
	}

	@Test
	public void stopsWithoutUsableStorage() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// MEDIA_SHARED and MEDIA_REMOVED give different messages, so each state gets its own fresh
		// launch.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		assertRefused(StartChain.launch().get(), app.getString(R.string.ggee_Main_sdcard_busy_dlg_msg));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertRefused(StartChain.launch().get(), app.getString(R.string.ggee_Main_no_sdcard_dlg_msg));
	}

	@Test
	public void refusesOtherPackagesMissingPermissionsAndBillingSetUp() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Reports a foreign package name while delegating everything else, so the SDK sees a
		// package it does not accept.
		Context otherPackage = new ContextWrapper(app) {
			@Override
			public String getPackageName() {
				return "com.example.game";
			}
		};
		refused(otherPackage, 2, app.getString(R.string.ggeesdk_packagename_error));

		// Denying one permission is enough for the permission error, and the full set is granted
		// back afterwards so that in the next case only billing can fail.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_PHONE_STATE);
		refused(app, 2, app.getString(R.string.permission_error));
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(StartChain.PERMISSIONS);

		// billing asked for without its activity
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.android.vending.BILLING");
		// With the billing permission granted but the purchase activity removed, the start fails
		// with the billing setting error.
		shadowOf(app.getPackageManager()).removeActivity(
				new ComponentName(app, "com.norratro.purchase.InAppBillingV3Activity"));
		refused(app, 2, app.getString(R.string.billing_setting_error));
	}

	@Test
	public void refusesUnsupportedServiceAndInvalidIds() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Service id 4 gets the not-supported resource message, while -1 gets a fixed English text
		// rather than a string resource.
		refused(app, 4, app.getString(R.string.not_supported));
		refused(app, -1, "Service ID is Invalid!!");
	}
}
