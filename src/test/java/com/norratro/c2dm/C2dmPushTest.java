/*
 * Tests push handling through InitActivity's SDK and Robolectric. startedService drains the
 * started-service queue and picks one by class. pushServiceAnswers runs the
 * PushRegistrationService copy and then the app's C2DMReceiverService. push broadcasts a RECEIVE
 * intent and runs the receiver service. The tests cover register and unregister posts to the stub
 * server, retry after a failed post, message validation, the sound rules, re-posting when the
 * screen comes on, and what a notification tap opens. setUp clears started services after building
 * InitActivity, so each test sees only the services its own steps started.
 */
package com.norratro.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.CookieManager;

import com.google.android.gsf.PushRegistrationService;
import com.norratro.GgeeActivity;
import com.norratro.GgeeSdk;
import com.norratro.StartChain;
import com.norratro.service.ServiceConstants;
import com.norratro.service.ServiceManager;
import com.norratro.service.ServiceUrls;
import com.norratro.sns.GameMenuWebView;
import com.norratro.vividruntime.gg_1666.ExtensionAppEntry;
import com.norratro.vividruntime.gg_1666.InitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The SDK's push as the app runs it: the SDK made by InitActivity, registration through the push
 * service stand-in and the stand-in server, messages from the push service, the tap.
 */
@RunWith(RobolectricTestRunner.class)
public class C2dmPushTest {
	private Application app;
	private Activity activity;
	private StubServer server;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		server = StubServer.start();
		server.reset();
		// No cookies means no session until a test signs in.
		CookieManager.getInstance().removeAllCookies(null);
		activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		shadowOf(app).clearStartedServices();
	}

	/**
	 * Runs the broadcasts on the main looper and returns the service of this type that they started
	 * (the game's own GCM receiver gets the same push intents and starts its service too).
	 */
	private Intent startedService(Class<?> type) {
		// Idling delivers pending broadcasts. The whole queue is then drained and the last match
		// kept, since other receivers also start services. PushRegistrationService is matched by
		// its implicit intent to the com.google.android.gsf package rather than by component.
		shadowOf(Looper.getMainLooper()).idle();
		Intent found = null;
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent() != null ? type.getName().equals(started.getComponent().getClassName())
					: type == PushRegistrationService.class && "com.google.android.gsf".equals(started.getPackage())) {
				found = started;
			}
		}
		assertNotNull("not started: " + type.getName(), found);
		return found;
	}

	/** The push service answers the app's REGISTER/UNREGISTER request; the app handles the answer. */
	private void pushServiceAnswers() {
		// startCommand(0, 1) makes the push service answer the request. The answer starts
		// C2DMReceiverService, which runReceiverService then runs.
		Robolectric.buildService(PushRegistrationService.class, startedService(PushRegistrationService.class))
				.create().startCommand(0, 1);
		runReceiverService();
	}

	private void runReceiverService() {
		Robolectric.buildIntentService(C2DMReceiverService.class, startedService(C2DMReceiverService.class))
				.create().handleIntent();
	}

	/** The push service delivers a message with these extras (key, value, ...). */
	private void push(String... extras) {
		// The intent is addressed to the app's package with the package as its category. Extras
		// come in key/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			message.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(message);
		runReceiverService();
	}

	private void signIn(String email) {
		// Stores the server's session cookie for the server address without the Secure attribute
		// that StartChain.signIn adds.
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(), server.signIn(email));
	}

	@Test
	public void registersWhenTheUserIsLoggedInAndPostsTheId() {
		signIn("push@example.com");
		C2dmManager.getInstance().getGcmHandler().setStatus(activity, 1);
		pushServiceAnswers();

		String regId = PushRegistrationService.getRegistrationId(app.getPackageName(), C2DMSettings.getSenderId(app));
		assertNotNull(regId);
		// The id the push service issued is saved in C2DMSettings and posted once with status "1",
		// app id "1666" and the user number.
		assertEquals(regId, C2DMSettings.getRegistrationId(app));
		List<Map<String, String>> posted = server.getPushRegistrations();
		assertEquals(1, posted.size());
		assertEquals(regId, posted.get(0).get("registrationId"));
		assertEquals("1", posted.get(0).get("status"));
		assertEquals("1666", posted.get(0).get("appId"));
		assertEquals(server.userNo("push@example.com"), posted.get(0).get("userNo"));
	}

	@Test
	public void unregistersAndPostsTheStatus() {
		signIn("push@example.com");
		C2dmManager.getInstance().getGcmHandler().setStatus(activity, 1);
		pushServiceAnswers();
		C2dmManager.getInstance().getGcmHandler().setStatus(activity, 0);
		pushServiceAnswers();

		assertNull(PushRegistrationService.getRegistrationId(app.getPackageName(), C2DMSettings.getSenderId(app)));
		// After unregistering, the push service holds no id, the stored id is the empty string and
		// a second post carries status "0".
		assertEquals("", C2DMSettings.getRegistrationId(app));
		List<Map<String, String>> posted = server.getPushRegistrations();
		assertEquals(2, posted.size());
		assertEquals("0", posted.get(1).get("status"));
	}

	@Test
	public void registrationWaitsForTheLoginAndIsRetriedUntilTheServerTakesIt() {
		C2dmControl gcm = C2dmManager.getInstance().getGcmHandler();
		gcm.setStatus(activity, 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Without a session cookie, setStatus starts no service at all.
		assertNull("no session, no registration", shadowOf(app).getNextStartedService());

		// An expired session lets registration start, but the post is rejected, so nothing is
		// recorded and the retry flag becomes "true".
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(),
				StubServer.SESSION_COOKIE + "=expired");
		gcm.setStatus(activity, 1);
		pushServiceAnswers();
		assertEquals(0, server.getPushRegistrations().size());
		assertEquals("true", C2DMSettings.getRetryFlag(app));

		signIn("push@example.com");
		gcm.setStatus(activity, 1);
		pushServiceAnswers();
		assertEquals(1, server.getPushRegistrations().size());
		// A successful post clears the retry flag. Another setStatus(1) then starts nothing,
		// because the app is already registered.
		assertEquals("", C2DMSettings.getRetryFlag(app));
		gcm.setStatus(activity, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull("registered already", shadowOf(app).getNextStartedService());

		// A RETRY broadcast makes the app register again, which adds a second post.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RETRY").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()));
		runReceiverService();
		pushServiceAnswers();
		assertEquals(2, server.getPushRegistrations().size());
	}

	@Test
	public void versionTwoMessageInANewProcessBecomesANotificationWhoseTapOpensTheLauncher() throws Exception {
		// the message starts a new process: no SDK, the push classes loaded afresh
		for (Class<?> type : new Class<?>[] {GgeeSdk.class, C2dmManager.class}) {
			// Clearing both singletons makes the message arrive as in a new process, with no SDK
			// and no push manager.
			java.lang.reflect.Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		push("v", "2", "m", "Your turn", "b", "1", "id", "5", "u", "77", "g", "");

		// The notification id comes from the "id" extra and the ticker from "m". Tapping it opens
		// ExtensionAppEntry with "u" passed as user_notification.
		Notification notification = shadowOf(notifications).getNotification(5);
		assertEquals("Your turn", notification.tickerText.toString());
		notification.contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent launch = shadowOf(app).getNextStartedActivity();
		assertEquals(ExtensionAppEntry.class.getName(), launch.getComponent().getClassName());
		assertEquals("c2dm", launch.getStringExtra("c2dm"));
		assertEquals("direct", launch.getStringExtra("playtype"));
		assertEquals("77", launch.getStringExtra("user_notification"));
		assertNull(launch.getStringExtra("game_notification"));
	}

	/** Taps the notification; returns the screens it opens in turn, each started as Android would. */
	private List<Activity> tap(int id) throws Exception {
		// Empties the started-activity queue first, so only the screens this tap opens are
		// collected; the first of them starts as task root.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		shadowOf(notifications).getNotification(id).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		List<Activity> screens = new ArrayList<Activity>();
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next != null) {
			screens.add(StartChain.start(next, screens.isEmpty()).get());
			next = shadowOf(app).getNextStartedActivity();
		}
		return screens;
	}

	@Test
	public void tapWithASessionStartsTheGameForPlayAndOtherwiseShowsTheNotificationsNewsPage() throws Exception {
		// Replaces the setUp server and singletons through StartChain.device, so the tap runs the
		// full start chain with a Secure session cookie.
		server = StartChain.device();
		StartChain.signIn(server, "push@example.com");
		push("v", "2", "m", "Your turn", "b", "1", "id", "5", "u", "77");
		List<Activity> screens = tap(5);
		// With b=1 the tap passes through InitActivity and a finishing GgeeActivity with playtype
		// "direct", and then ExtensionAppEntry opens as the game.
		assertEquals(4, screens.size());
		assertTrue(screens.get(1) instanceof InitActivity);
		assertTrue(screens.get(2) instanceof GgeeActivity);
		assertEquals("direct", screens.get(2).getIntent().getStringExtra("playtype"));
		assertTrue(screens.get(2).isFinishing());
		assertTrue("the game", screens.get(3) instanceof ExtensionAppEntry);

		push("v", "2", "m", "News", "b", "0", "id", "6", "u", "78");
		screens = tap(6);
		// With b=0 the last screen is a GgeeActivity that stays open. Its menu web view posts to
		// the social redirect URL with the notification page code, the user notification id 78 and
		// boot type 0.
		Activity menu = screens.get(screens.size() - 1);
		assertTrue(menu instanceof GgeeActivity);
		assertFalse(menu.isFinishing());
		StartChain.PostingWebView news = Shadow.extract(
				StartChain.find(menu.getWindow().getDecorView(), GameMenuWebView.class));
		assertEquals(ServiceUrls.getSocialRedirectUrl(), news.postedUrl);
		assertEquals("targetPageCode=NOTIFICATION&userNotificationId=78&bootType=0", news.postedBody);
	}

	@Test
	public void messagesThatFailTheChecksAreNotShown() {
		// Each of these five misses a check: no version, no message, neither user nor game,
		// version 1, and a non-numeric id.
		push("m", "no version", "b", "0", "id", "1", "u", "1");
		push("v", "2", "b", "0", "id", "2", "u", "1");
		push("v", "2", "m", "no user or game", "b", "0", "id", "3");
		push("v", "1", "m", "old version", "b", "0", "id", "4", "u", "1");
		push("v", "2", "m", "bad id", "b", "0", "id", "x5", "u", "1");
		assertEquals(0, shadowOf(notifications).size());
		// A game id "g" stands in for the user id, and the message is shown.
		push("v", "2", "m", "game news", "b", "0", "id", "6", "g", "9");
		assertEquals(1, shadowOf(notifications).size());
	}

	@Test
	public void soundFollowsBootTimeRepeatVolumeAndTheQuietFlag() {
		// The sound rules read this marker file's modification time, so it is deleted first, and
		// the notification volume is set to 5.
		File marker = new File(ServiceConstants.ggeeDir + "last_modified_push_time");
		new File(ServiceConstants.ggeeDir).mkdirs();
		marker.delete();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);

		push("v", "2", "m", "just booted", "b", "0", "id", "1", "u", "1");
		// The first push, right after boot, makes neither sound nor vibration, and it creates the
		// marker.
		assertEquals(0, defaults(1));
		assertTrue(marker.isFile());

		// Moving the clock 11 minutes ahead takes the next pushes out of the just-booted case.
		// With the marker 1 second old the push stays silent; 6 seconds old gives sound.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(11));
		marker.setLastModified(System.currentTimeMillis() - 1000);
		push("v", "2", "m", "right after another", "b", "0", "id", "2", "u", "1");
		assertEquals(0, defaults(2));

		marker.setLastModified(System.currentTimeMillis() - 6000);
		push("v", "2", "m", "sounds", "b", "0", "id", "3", "u", "1");
		assertEquals(Notification.DEFAULT_SOUND, defaults(3));

		marker.setLastModified(System.currentTimeMillis() - 6000);
		// With volume 0 and the marker 6 seconds old, the notification vibrates instead of
		// sounding.
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
		push("v", "2", "m", "vibrates", "b", "0", "id", "4", "u", "1");
		assertEquals(Notification.DEFAULT_VIBRATE, defaults(4));

		marker.setLastModified(System.currentTimeMillis() - 6000);
		audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
		// "r" set to "1" silences the push even at volume 5 with an old marker.
		push("v", "2", "m", "quiet", "b", "0", "id", "5", "u", "1", "r", "1");
		assertEquals(0, defaults(5));
	}

	private int defaults(int id) {
		// Masks the defaults down to the sound and vibrate bits, so other default flags do not
		// affect the comparison.
		return shadowOf(notifications).getNotification(id).defaults
				& (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
	}

	@Test
	public void messageForIdZeroWithTheScreenOffIsPostedAgainWhenTheScreenComesOn() {
		// With the screen off, id 0 is posted at once and C2DMScreenService is started with the
		// receive time.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		push("v", "2", "m", "while asleep", "b", "0", "id", "0", "u", "1");
		Notification first = shadowOf(notifications).getNotification(0);
		assertNotNull(first);

		Intent waiting = startedService(C2DMScreenService.class);
		ServiceController<C2DMScreenService> screen = Robolectric.buildService(C2DMScreenService.class, waiting)
				.create().startCommand(0, 1);
		// Screen on makes the service post id 0 again as a new Notification whose when is the
		// receive_time extra; the service then stops itself.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotSame(first, shadowOf(notifications).getNotification(0));
		assertEquals(waiting.getLongExtra("receive_time", 0), shadowOf(notifications).getNotification(0).when);
		assertTrue(shadowOf(screen.get()).isStoppedBySelf());
	}
}
