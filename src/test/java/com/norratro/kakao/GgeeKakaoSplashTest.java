/*
 * Tests the Kakao launcher splash under Robolectric against the test server started for the Kakao
 * service. Each test first signs a user in through KakaoLoginActivity, which saves two token
 * entries in the "gkapk" preferences and relaunches the app. newProcess then drops the cached
 * Kakao client so the next splash rebuilds it from those saved tokens. runSplash advances the main
 * looper until the splash either starts another screen or shows a dialog. One test follows the
 * signed-in path into the game; the other has the server refuse the user and checks the dialog,
 * the token wipe and the support mail.
 */
package com.norratro.kakao;

import static com.norratro.SocialTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.kakao.api.KakaoLoginActivity;
import com.norratro.GgeeSdk;
import com.norratro.SocialTestSupport;
import com.norratro.kakao.account.KakaoClientHolder;
import com.norratro.kakao.account.KakaoUserStore;
import com.norratro.service.PackageResource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import stubserver.StubServer;

/**
 * The launcher splash of a Kakao build (service 14): Kakao sign-in when there are no tokens, the
 * platform login and the game with them, the support dialog when the platform refuses the user.
 */
@RunWith(RobolectricTestRunner.class)
public class GgeeKakaoSplashTest {
	/**
	 * Kept so a test can change the server's answers after sign-in, as refuseKakao does.
	 */
	private StubServer server;
	/**
	 * The preferences the Kakao tokens are saved in; tests read only their entry count, 2 after
	 * sign-in and 0 after a refusal.
	 */
	private SharedPreferences tokens;

	@Before
	public void setUp() throws Exception {
		server = startSdk(GgeeSdk.SERVICE_ID_KOREA_KAKAO);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		tokens = RuntimeEnvironment.getApplication().getSharedPreferences("gkapk", Context.MODE_PRIVATE);
		// Clears any client a previous test left in the static field, so each test starts as a
		// fresh process with no tokens.
		newProcess();
	}

	/** The app's process starts again: its Kakao client is made anew from the saved tokens. */
	private static void newProcess() throws Exception {
		// The client lives in a static field, so it is reached by reflection and set to null; a
		// renamed field makes getDeclaredField throw and every test fail in setUp.
		java.lang.reflect.Field client = KakaoClientHolder.class.getDeclaredField("sKakao");
		client.setAccessible(true);
		client.set(null, null);
	}

	/** Launches the splash and runs its timeline until it starts another screen (returned) or shows a dialog (null). */
	private static Intent runSplash() throws InterruptedException {
		// A launcher intent, so the splash starts as it would from the home screen.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		GgeeKakaoSplash splash = Robolectric.buildActivity(GgeeKakaoSplash.class, main).setup().get();
		// A wall-clock limit of 30 seconds; either outcome returns earlier.
		long end = System.currentTimeMillis() + 30000;
		while (System.currentTimeMillis() < end) {
			// idleFor moves the paused looper's clock on by 100 ms so delayed posts run, while the
			// short sleep below gives background threads real time to finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// A started screen is checked before a dialog, so a splash that does both in one step
			// counts as having moved on.
			Intent started = shadowOf(splash).getNextStartedActivity();
			if (started != null) {
				assertTrue(splash.isFinishing());
				return started;
			}
			if (ShadowAlertDialog.getLatestAlertDialog() != null) {
				return null;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the splash went nowhere");
	}

	/** Signs this Kakao user in on the Kakao sign-in screen the splash opened. */
	private void kakaoSignIn(String userId) throws Exception {
		Intent login = runSplash();
		// With no saved tokens the splash must open the Kakao sign-in screen.
		assertEquals(KakaoLoginActivity.class.getName(), login.getComponent().getClassName());
		Robolectric.buildActivity(KakaoLoginActivity.class, login.putExtra("user_id", userId).putExtra("nickname", "Mina"))
				.setup();
		// the new token pair is kept, and the app is launched again
		assertEquals(2, tokens.getAll().size());
		// The relaunch is started from the application, not from the splash, so it is read from
		// the application's shadow.
		Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, relaunch.getAction());
		newProcess();
	}

	@Test
	public void withTokensTheGameStartsSignedInToThePlatform() throws Exception {
		// The user id given at sign-in comes back below as the external user number.
		kakaoSignIn("777");
		Intent game = runSplash();
		assertEquals(SocialTestSupport.APP_CLASS, game.getComponent().getClassName());
		assertEquals("777", KakaoUserStore.getInstance().getExternalUserNo());
		assertNotNull(KakaoUserStore.getInstance().getAppUserNo());
		// the platform session is set: the SDK's own calls are signed in
		assertNotNull(SocialTestSupport.accessToken());
	}

	@Test
	public void refusedUserGetsTheSupportDialogAndIsUnregistered() throws Exception {
		kakaoSignIn("778");
		// From here the server refuses user 778 with code "R7", the code the support mail must
		// carry.
		server.refuseKakao("778", "R7");
		assertEquals(null, runSplash());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The expected text is looked up by resource name through PackageResource rather than
		// through a generated R field.
		int message = PackageResource.getInstance().getIdentifier("string", "ggeekakao_register_error");
		assertEquals(RuntimeEnvironment.getApplication().getString(message), shadowOf(dialog).getMessage());
		// R7: the game is unregistered and the Kakao tokens are dropped
		long end = System.currentTimeMillis() + 20000;
		while (!tokens.getAll().isEmpty() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(tokens.getAll().isEmpty());
		// the support button drafts a mail carrying the code
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled so the click handler's work on the main looper runs before the started intent is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("ErrorCode: R7"));
	}
}
