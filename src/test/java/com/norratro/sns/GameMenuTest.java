/*
 * Runs the app from InitActivity against a stub server, signs in, and inspects GgeeActivity's game
 * menu: the page it posts to, the splash that hides after a delay, and the footer built from
 * resources loaded on a worker thread. Between launches the test changes the footer cache on disk:
 * footer.zip and an info file holding an ETag and an expiry. This covers four cases: a fresh
 * download, a not-modified answer, a broken zip falling back to the bundled footer, and a failed
 * download that keeps the saved footer. The FooterResourceManager singleton is cleared before each
 * test so that each launch loads its footer like a new process.
 */
package com.norratro.sns;

import static com.norratro.SocialTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.norratro.GgeeActivity;
import com.norratro.SocialTestSupport;
import com.norratro.StartChain.PostingWebView;
import com.norratro.service.ServiceUrls;
import com.norratro.vividruntime.gg_1666.InitActivity;
import com.norratro.vividruntime.gg_1666.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * The game menu of GgeeActivity as the app reaches it (InitActivity, signed in): its splash, its
 * first page, and its footer: downloaded, kept while not modified, or the bundled one when the
 * saved one cannot be read.
 */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
	private Application app;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.ACCESS_WIFI_STATE);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = StubServer.start();
		server.reset();
		// a new process: the footer resources are loaded again
		java.lang.reflect.Field footer = FooterResourceManager.class.getDeclaredField("instance");
		footer.setAccessible(true);
		footer.set(null, null);
	}

	/** Launches the app as the launcher does and returns its game screen. */
	private Activity launch() {
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		// InitActivity forwards to the game screen. Its intent is taken before signing in and is
		// then used to build GgeeActivity directly.
		Intent next = shadowOf(init).getNextStartedActivity();
		signIn(server, "alice@example.com");
		return Robolectric.buildActivity(GgeeActivity.class, next).setup().get();
	}

	/** The footer once the footer resources are loaded (on a worker) and built. */
	private static ViewGroup footer(Activity game) throws InterruptedException {
		ViewGroup footer = game.findViewById(R.id.ggee_footer);
		// Polls for up to 20 seconds, draining the main looper each round, since the footer
		// children appear only after the worker's load is handled on the main thread.
		long end = System.currentTimeMillis() + 20000;
		while (footer.getChildCount() == 0 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Returned even if still empty after the timeout, in which case the caller's child-count
		// assertion fails.
		return footer;
	}

	private static int menuEntries(Activity game) {
		// the menu title, then one entry per menu element
		return ((ViewGroup) game.findViewById(R.id.ggee_footer_menu)).getChildCount() - 1;
	}

	/** The saved cache info, expired as it would be a day later. */
	private void expireFooterInfo() throws Exception {
		File info = new File(app.getFilesDir(), "footer_json_info.json");
		JSONObject json = new JSONObject(new String(Files.readAllBytes(info.toPath()), "UTF-8"));
		// A date in the past makes the saved info stale, so the next launch asks the server again
		// instead of using the cache as is.
		json.put("Expires", "Thu, 01 Jan 2015 00:00:00 GMT");
		try (FileWriter w = new FileWriter(info)) {
			w.write(json.toString());
		}
	}

	@Test
	public void menuShowsTheNewsUnderTheSplashWithTheDownloadedFooter() throws Exception {
		Activity game = launch();
		WebView page = (WebView) ((ViewGroup) game.findViewById(R.id.ggee_game_menu_web_view)).getChildAt(0);
		PostingWebView posted = Shadow.extract(page);
		// The menu page is opened by a POST to the social redirect URL, naming the notification
		// page in the body.
		assertEquals(ServiceUrls.getSocialRedirectUrl(), posted.postedUrl);
		assertEquals("targetPageCode=NOTIFICATION", posted.postedBody);

		View splash = game.findViewById(R.id.ggee_game_menu_layout_splash);
		assertEquals(View.VISIBLE, splash.getVisibility());
		// Ten seconds of main-looper time are enough for the splash's delayed hide to run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(View.GONE, splash.getVisibility());

		// four buttons and the menu button in the middle, three menu entries
		ViewGroup footer = footer(game);
		assertEquals(5, footer.getChildCount());
		assertEquals(3, menuEntries(game));
		// The first footer button loads its own footer page into the menu's web view.
		footer.getChildAt(0).performClick();
		assertTrue(shadowOf(page).getLastLoadedUrl(), shadowOf(page).getLastLoadedUrl().endsWith(
				"/jacket/1.0.0/view/footer/android/1.html"));
		// Child 2 is the middle menu button, and clicking it shows the footer menu.
		footer.getChildAt(2).performClick();
		assertEquals(View.VISIBLE, game.findViewById(R.id.ggee_footer_menu).getVisibility());
	}

	@Test
	public void footerIsKeptWhileNotModifiedAndBundledWhenItIsBroken() throws Exception {
		footer(launch());
		File zip = new File(app.getFilesDir(), "footer.zip");
		// Sets the zip's modification time to a marker value; if the time is unchanged after the
		// next launch, the file was not rewritten.
		assertTrue(zip.setLastModified(1000L));

		// a day later the server answers "not modified": the saved zip is used and the info renewed
		expireFooterInfo();
		Activity game = launch();
		assertEquals(5, footer(game).getChildCount());
		assertEquals(1000L, zip.lastModified());
		String info = new String(Files.readAllBytes(new File(app.getFilesDir(), "footer_json_info.json").toPath()),
				"UTF-8");
		// The renewed info must carry an expiry later than now.
		assertTrue(info, new java.util.Date(new JSONObject(info).getString("Expires")).after(new java.util.Date()));

		// the next day the saved zip is found broken: the footer bundled with the app (two menu entries)
		expireFooterInfo();
		// Overwriting the zip with plain text makes it unreadable. The bundled footer has two menu
		// entries against the server's three, which tells the two apart.
		Files.write(zip.toPath(), "not a zip".getBytes("UTF-8"));
		game = launch();
		assertEquals(5, footer(game).getChildCount());
		assertEquals(2, menuEntries(game));

		// the start after that downloads the server's footer again
		game = launch();
		footer(game);
		// The expiry is not forced again, yet this launch still ends with the server's three-entry
		// footer.
		assertEquals(3, menuEntries(game));
	}

	@Test
	public void savedFooterIsKeptWhenTheDownloadFails() throws Exception {
		footer(launch());
		expireFooterInfo();
		// With the server stopped the download fails. The manager is run directly, and its
		// listener signals when it has finished.
		server.stop();
		AtomicReference<Boolean> done = new AtomicReference<Boolean>();
		FooterResourceManager.getInstance(app).setExecutedListenerAndRun(() -> done.set(true));
		SocialTestSupport.await(done);
		// Three menus means the saved footer stayed in use rather than the bundled two-entry one.
		assertEquals(3, FooterResourceManager.getInstance(app).getMenus().size());
	}

	@Test
	public void weakEtagIsSavedAndReadBack() {
		FooterInfoStore info = new FooterInfoStore(app);
		// A weak ETag keeps its W/ prefix and its quotes through the save and load round trip.
		assertTrue(info.saveInfo("W/\"abc\"", "Thu, 01 Jan 2099 00:00:00 GMT"));
		assertTrue(info.loadInfo());
		assertEquals("W/\"abc\"", info.getEtag());
	}
}
