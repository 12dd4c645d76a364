/*
 * Checks what GgeeActivity does at start-up with the server's version record. Each test sets the
 * record with setVersionInfo, starts the app through start, and inspects the latest alert dialog
 * and whether the activity is finishing. The record's arguments are the app version as text, the
 * SDK version as a number, a state value and a message; the app's own values are 301 for both.
 * setUp resets ShadowDialog so that a dialog left from an earlier test cannot be read as this
 * test's dialog. The last test calls AppVersionChecker directly on a worker thread for missing,
 * equal and newer records.
 */
package com.norratro.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.norratro.GgeeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.norratro.StartChain;
import stubserver.AppStart;
import stubserver.StubServer;

/**
 * The version and maintenance check that GgeeActivity runs on its start-up thread (StartupTask),
 * against the version record of the stand-in server. The app is versionCode 301, versionName 3.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupTaskTest {
	private StubServer server;

	@Before
	public void setUp() {
		server = StubServer.start();
		server.reset();
		CookieManager.getInstance().removeAllCookies(null);
		ShadowDialog.reset();
	}

	/** Starts the app as the launcher does and runs GgeeActivity's start-up thread to its end. */
	private GgeeActivity start() throws InterruptedException {
		ActivityController<GgeeActivity> controller = AppStart.launch();
		// runAndWait lets the start-up thread finish, so the dialog, or its absence, is settled
		// before the test looks.
		StartChain.runAndWait(controller::setup);
		return controller.get();
	}

	@Test
	public void currentVersionGoesOn() throws Exception {
		// App and SDK versions both equal 301 and the state is 0, so no dialog appears.
		server.setVersionInfo("1666", "301", 301, 0, "");
		GgeeActivity activity = start();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void newerVersionAsksForTheUpdateAndOpensTheStore() throws Exception {
		// App version 302 is above the app's 301, which is enough for the update dialog.
		server.setVersionInfo("1666", "302", 301, 1, "maintenance too");
		GgeeActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		// the update wins over the maintenance of the same record
		assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play"));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs what the click posted: starting the store and finishing the
		// activity.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		// Other activities may have been started first, so they are skipped until the ACTION_VIEW
		// intent; if none is found, store stays null and the next line fails.
		while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) {
			store = shadowOf(activity).getNextStartedActivity();
		}
		// The store link ends with the app's own package name, so it opens this app's page.
		assertTrue(store.getDataString().endsWith(activity.getPackageName()));
		assertTrue(activity.isFinishing());

		// a newer SDK version (digits of versionName) asks for the update as well
		ShadowDialog.reset();
		// The app version matches at 301, but SDK version 302 is above the 301 taken from
		// versionName 3.0.1.
		server.setVersionInfo("1666", "301", 302, 0, "");
		start();
		assertFalse(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).isCancelable());
	}

	@Test
	public void maintenanceShowsTheServerMessageAndFinishes() throws Exception {
		server.setVersionInfo("1666", "301", 301, 2, "Down until 18:00");
		GgeeActivity activity = start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The maintenance dialog shows the record's message word for word.
		assertEquals("Down until 18:00", shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void kakaoSplashCheckAnswersAndFailsOpen() throws Exception {
		GgeeActivity activity = start();
		// The results go into an array because the lambda cannot assign local variables; join
		// makes the thread's writes visible to the test thread.
		boolean[] latest = new boolean[3];
		Thread check = new Thread(() -> {
			// no record (404): the check lets the app go on
			latest[0] = new AppVersionChecker().isLatestVersion(activity);
			server.setVersionInfo("1666", "301", 301, 0, "");
			latest[1] = new AppVersionChecker().isLatestVersion(activity);
			// App version 400 is newer than the running 301, so the check answers false.
			server.setVersionInfo("1666", "400", 301, 0, "");
			latest[2] = new AppVersionChecker().isLatestVersion(activity);
		});
		check.start();
		// The wait is capped at 30 seconds; if the thread has not finished by then, unset entries
		// stay false.
		check.join(30000);
		assertTrue(latest[0]);
		assertTrue(latest[1]);
		assertFalse(latest[2]);
	}
}
