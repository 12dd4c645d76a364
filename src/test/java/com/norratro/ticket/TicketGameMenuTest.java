/*
 * Reaches the ticket game menu the way a signed-in user does (first launch, sign in, close, launch
 * again) and drives its page and its options menu. Page requests go through the web view client
 * or, via StartChain, the script bridge, and are checked by the intents they start. These are:
 * this app's game with its arguments, a store page for an uninstalled game, a web game for an
 * in-app title, and a restart after an account reset. The options menu is checked for its version
 * entry and for the game-data check, which must pass only when the APK's signature matches the
 * installed package's.
 */
package com.norratro.ticket;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.os.Looper;
import android.os.Process;
import android.widget.ListAdapter;

import com.norratro.GgeeSdk;
import com.norratro.SocialTestSupport;
import com.norratro.StartChain;
import com.norratro.service.ServiceEndpoints;
import com.norratro.service.ServiceManager;
import com.norratro.sns.GameMenuDialog;
import com.norratro.sns.GameMenuWebView;
import com.norratro.ticket.util.TicketLoaderUtil;
import com.norratro.utils.android.PrefStore;
import com.norratro.vividruntime.gg_1666.ExtensionAppEntry;
import com.norratro.vividruntime.gg_1666.R;
import com.norratro.webgame.TrialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import stubserver.StubServer;

/**
 * The game menu of a signed-in start: its page's requests (launch, store, account reset) and the
 * game-data check and the version of its options menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketGameMenuTest {
	private ActivityController<? extends Activity> menu;
	private GameMenuWebView page;

	@Before
	public void setUp() throws Exception {
		// The first launch shows the login page; after signing in and finishing it, the next
		// launch opens the game menu.
		StubServer server = StartChain.device();
		Activity login = StartChain.launch().get();
		StartChain.signIn(server, "menu@example.com");
		login.finish();
		menu = StartChain.launch();
		// The menu's web view is created by the screen, so it is found by searching the view tree.
		page = StartChain.find(menu.get().getWindow().getDecorView(), GameMenuWebView.class);
	}

	@Test
	public void tappedGameOfThisAppStartsItWithItsArguments() throws Exception {
		// A tile URL is the social-game root plus this app's id and a query; for example, the URL
		// ending in 1666?stage=3&ev=9 becomes the arguments [url, stage=3, ev=9].
		String tile = ServiceEndpoints.getInstance().getSocialGame(2) + "1666?stage=3&ev=9";
		// Runs on the main thread and is waited for; true means the client handled the URL itself
		// instead of loading it.
		StartChain.runAndWait(() -> assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tile)));
		Intent play = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(ExtensionAppEntry.class.getName(), play.getComponent().getClassName());
		assertArrayEquals(new String[] { tile, "stage=3", "ev=9" }, play.getStringArrayExtra("arguments"));
		// A game started from the menu carries no first extra, unlike one started from the login
		// page, and the menu finishes.
		assertFalse(play.hasExtra("first"));
		assertTrue(menu.get().isFinishing());
	}

	@Test
	public void otherGameNotInstalledOpensItsStorePage() throws Exception {
		// a device with a store app, and without game 2001
		ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Store");
		// Registers a store activity that handles market view intents, and makes starts resolve
		// only against registered activities, so the store intent below must match one.
		shadowOf(menu.get().getPackageManager()).addActivityIfNotPresent(store);
		IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
		market.addCategory(Intent.CATEGORY_DEFAULT);
		market.addDataScheme("market");
		shadowOf(menu.get().getPackageManager()).addIntentFilterForActivity(store, market);
		shadowOf(menu.get().getApplication()).checkActivities(true);

		StartChain.js(page, "jacket_gameLaunch", "2001");
		Intent opened = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		// The store URL is the market search base plus the other game's package, which is this
		// app's package prefix followed by that game's id.
		assertEquals(ServiceManager.getInstance().getMarketSearchBase() + "com.norratro.vividruntime.gg_2001",
				opened.getDataString());
	}

	@Test
	public void inAppGameNotInstalledOpensItsWebGameAlsoFromANonActivityContext() throws Exception {
		Application app = menu.get().getApplication();
		// Starts the SDK for another service id, then launches from the Application, which is not
		// an Activity context.
		SocialTestSupport.startSdk(GgeeSdk.SERVICE_ID_JAPAN);
		shadowOf(app).checkActivities(true);
		// An empty anonymous subclass is enough to create the abstract launcher. The
		// playtype=inapp argument sends the uninstalled game to TrialActivity.
		new AbstractGameLauncher(app) {}.launchRuntime("2001", new String[] { "playtype=inapp" });
		assertEquals(TrialActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void accountResetClearsTheDataAndRestartsTheApp() throws Exception {
		Activity screen = menu.get();
		// A database file and a stored start-view count stand in for game data that the reset must
		// remove.
		File db = new File(screen.getApplicationInfo().dataDir, "databases/game.db");
		db.getParentFile().mkdirs();
		assertTrue(db.createNewFile());
		assertFalse(PrefStore.getString(screen, "ggee_start_view_cnt", "uowi3ujlsadf43fj").isEmpty());

		StartChain.js(page, "jacket_resetAccount");
		// The reset deletes the database, clears the stored count and ends the login for the
		// ticket server, then shows a completion dialog.
		assertFalse(db.exists());
		assertEquals("", PrefStore.getString(screen, "ggee_start_view_cnt", "uowi3ujlsadf43fj"));
		assertFalse(TicketLoaderUtil.isLogin(screen, ServiceManager.getInstance().getServerAddress()));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.ggee_ticket_rpk_all_uninstall_complete),
				shadowOf(done).getMessage().toString());
		// Confirming the dialog finishes the screen; the restart is seen only once the screen is
		// paused.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());

		// as the screen goes, the app starts anew in a new process
		menu.pause();
		// Pausing the finishing screen starts ExtensionAppEntry again and kills the current
		// process, which Robolectric records instead of exiting.
		Intent restart = shadowOf(screen).getNextStartedActivity();
		assertEquals(ExtensionAppEntry.class.getName(), restart.getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void versionInTheMoreListShowsTheAppAndSdkVersions() throws Exception {
		menu.get().openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(menu.get()).clickMenuItem(-16711936);
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter entries = more.getListView().getAdapter();
		// Scans the dialog's entries for the version item by its text resource instead of assuming
		// a fixed position.
		int version = 0;
		while (((GameMenuDialog.DialogMenuItem) entries.getItem(version)).getTextResId() != R.string.ggee_Main_about_version) {
			version++;
		}
		shadowOf(more).clickOnItem(version);
		shadowOf(Looper.getMainLooper()).idle();
		// The message shows the app version and the SDK version on two lines.
		assertEquals("App: 14.01.00\nSDK: 14.01.05",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	/** The verdict of the options menu's game-data check (item 9) on the installed APK. */
	private String check() throws Exception {
		// Clearing the last dialog first means the wait below can see only the dialog this check
		// opens.
		ShadowAlertDialog.reset();
		shadowOf(menu.get()).clickMenuItem(9);
		// The check's dialog appears later, so it is waited for instead of being read at once.
		StartChain.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void gameDataCheckPassesOnlyTheApkSignedAsInstalled() throws Exception {
		Activity screen = menu.get();
		// Robolectric's APK (the resource package) is not signed
		assertEquals(screen.getString(R.string.ggee_ticket_loader_reinstall_error), check());

		// the same APK signed with a key, installed with that key's certificate
		KeyStore keys = KeyStore.getInstance("JKS");
		// The key store path comes from the stub.keystore system property, and the store and the
		// key share one password.
		try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
			keys.load(in, "stubpass".toCharArray());
		}
		String alias = keys.aliases().nextElement();
		Certificate[] chain = keys.getCertificateChain(alias);
		// Signs a copy of the installed APK with the first alias's private key and its full
		// certificate chain.
		JarSigner signer = new JarSigner.Builder((PrivateKey) keys.getKey(alias, "stubpass".toCharArray()),
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain))).build();
		File signed = File.createTempFile("game", ".apk");
		signed.deleteOnExit();
		try (ZipFile apk = new ZipFile(screen.getApplicationInfo().sourceDir);
				FileOutputStream out = new FileOutputStream(signed)) {
			signer.sign(apk, out);
		}
		// Points the app info at the signed copy and sets the package's recorded signature to the
		// signing certificate, so both sides of the check agree.
		screen.getApplicationInfo().sourceDir = signed.getPath();
		shadowOf(screen.getPackageManager()).getInternalMutablePackageInfo(screen.getPackageName()).signatures =
				new Signature[] { new Signature(chain[0].getEncoded()) };
		assertEquals(screen.getString(R.string.ggee_loader_verify_correct), check());
	}
}
