/*
 * Opens the social screen (JacketActivity) through each GgeeSdk entry point and checks the URL and
 * body its web view posts. It then drives the page's script bridge and options menu to close the
 * screen and to reset the account. Each entry point starts the screen for a result from the game
 * activity. opened() takes that pending start, checks its request code and builds the activity
 * from its intent, so every entry-point call must be followed by one opened() call. Setup starts
 * the SDK against the stub server, signs in, and registers a plain activity as the SDK's current
 * one.
 */
package com.norratro.sns;

import static com.norratro.SocialTestSupport.signIn;
import static com.norratro.SocialTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.norratro.GgeeSdk;
import com.norratro.StartChain.PostingWebView;
import com.norratro.service.ServiceUrls;
import com.norratro.utils.android.PrefStore;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import stubserver.StubServer;

/** The social screen as a game opens it through GgeeSdk, and what its pages ask of it. */
@RunWith(RobolectricTestRunner.class)
public class JacketActivityTest {
	private Activity game;

	@Before
	public void setUp() {
		StubServer server = startSdk(GgeeSdk.SERVICE_ID_GLOBAL);
		signIn(server, "alice@example.com");
		game = Robolectric.buildActivity(Activity.class).setup().get();
		// The SDK starts its screens from this activity, so the started intents are read from its
		// shadow.
		GgeeSdk.getInstance().setCurrentActivity(game);
	}

	/** Runs the screen the game asked for (request 65539) and returns it. */
	private JacketActivity opened() {
		// Takes the next pending start from the game activity, so every opened() call needs
		// exactly one entry-point call before it.
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(65539, started.requestCode);
		return Robolectric.buildActivity(JacketActivity.class, started.intent).setup().get();
	}

	private static WebView page(Activity jacket) {
		return (WebView) ((ViewGroup) jacket.findViewById(R.id.ggee_game_menu_web_view)).getChildAt(0);
	}

	private static PostingWebView posted(Activity jacket) {
		return Shadow.extract(page(jacket));
	}

	private void assertOpens(String url, String post) {
		// Builds the screen from the pending start and compares the URL and body its web view was
		// posted with.
		PostingWebView page = posted(opened());
		assertEquals(url, page.postedUrl);
		assertEquals(post, page.postedBody);
	}

	@Test
	public void eachEntryOpensItsPageSignedIn() {
		GgeeSdk sdk = GgeeSdk.getInstance();
		sdk.startSocialActivity();
		JacketActivity myPage = opened();
		assertEquals(ServiceUrls.getSocialRedirectUrl(), posted(myPage).postedUrl);
		assertEquals("targetPageCode=MYPAGE", posted(myPage).postedBody);
		// the page is loaded with the game's session
		String cookie = CookieManager.getInstance().getCookie(ServiceUrls.getJacketRoot());
		// The session cookie set by signing in is present for the jacket root, so the page loads
		// as the signed-in user.
		assertTrue(cookie, cookie.contains(StubServer.SESSION_COOKIE + "="));

		sdk.startSocialActivity("10000002");
		assertOpens(ServiceUrls.getSocialRedirectUrl(), "targetPageCode=USERPAGE&userNo=10000002");
		sdk.startSocialCircleActivity();
		// The circle and mail-setting pages are loaded by direct URL but still post the default
		// MYPAGE code; the circle URL also carries the app id.
		assertOpens(ServiceUrls.getJacketRoot() + "jacket/circle/top?app_id=1666", "targetPageCode=MYPAGE");
		sdk.startSocialNotifySettingsActivity();
		assertOpens(ServiceUrls.getJacketRoot() + "jacket/mailSetting", "targetPageCode=MYPAGE");
		// A query given by the caller is posted unchanged as the body.
		sdk.startSocialNotificationActivity("targetPageCode=NOTIFICATION&noticeId=5");
		assertOpens(ServiceUrls.getSocialRedirectUrl(), "targetPageCode=NOTIFICATION&noticeId=5");

		String direct = ServiceUrls.getJacketRoot() + "jacket/1.0.0/view/jacket/ranking.html";
		// A direct page under the service's own jacket root is accepted, reported with true, and
		// posted with MYPAGE.
		assertTrue(sdk.startSocialDirectPageActivity(direct));
		assertOpens(direct, "targetPageCode=MYPAGE");
		// only pages of the service's own root
		assertFalse(sdk.startSocialDirectPageActivity("https://elsewhere.example/jacket/"));
		// Both the foreign URL and null are refused with false, and neither starts a screen, as
		// the null pending start confirms.
		assertFalse(sdk.startSocialDirectPageActivity(null));
		assertNull(shadowOf(game).getNextStartedActivityForResult());
	}

	@Test
	public void pagesCloseTheScreenAndResetTheAccount() {
		GgeeSdk.getInstance().startSocialActivity();
		JacketActivity jacket = opened();
		JacketView.JI js = (JacketView.JI) shadowOf(page(jacket)).getJavascriptInterface("vividruntime");
		js.jacket_viewRemove("mypage");
		// The bridge call's effect shows only after the main looper is drained, so the looper runs
		// before the screen is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(jacket.isFinishing());

		// playing this very game from its page goes back to the game
		GgeeSdk.getInstance().startSocialActivity();
		jacket = opened();
		js = (JacketView.JI) shadowOf(page(jacket)).getJavascriptInterface("vividruntime");
		// Launching this app's own id, 1666, finishes the screen and returns to the game.
		js.jacket_gameLaunch("1666");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(jacket.isFinishing());

		GgeeSdk.getInstance().startSocialActivity();
		jacket = opened();
		// A stored start-view count lets the reset's clearing be observed.
		PrefStore.putString(jacket, "ggee_start_view_cnt", "3", "k");
		js = (JacketView.JI) shadowOf(page(jacket)).getJavascriptInterface("vividruntime");
		js.jacket_resetAccount();
		shadowOf(Looper.getMainLooper()).idle();
		// The reset sets this result code for the game, empties the stored count and removes the
		// jacket session cookie.
		assertEquals(131080, shadowOf(jacket).getResultCode());
		assertEquals("", PrefStore.getString(jacket, "ggee_start_view_cnt", "k"));
		assertNull(CookieManager.getInstance().getCookie(ServiceUrls.getJacketRoot()));

		// the options menu: notifications, then close
		GgeeSdk.getInstance().startSocialActivity();
		jacket = opened();
		// Menu item 11 reopens the notification page in the same screen, and item 8 closes the
		// screen.
		shadowOf(jacket).clickMenuItem(11);
		assertEquals(ServiceUrls.getSocialRedirectUrl(), posted(jacket).postedUrl);
		assertEquals("targetPageCode=NOTIFICATION", posted(jacket).postedBody);
		shadowOf(jacket).clickMenuItem(8);
		assertTrue(jacket.isFinishing());
	}
}
