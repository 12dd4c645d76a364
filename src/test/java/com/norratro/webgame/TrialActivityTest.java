/*
 * Plays through a trial of another app's web game. A signed-in user's social screen on the Japan
 * service catches a link to that game, and TrialActivity is started with the app id taken from the
 * URL. TrialActivity loads the game without its query string and counts play time down in its
 * header. The SDK and the sign-in come from SocialTestSupport, and the main looper is idled or
 * moved forward by hand, so the countdown, toasts and dialogs happen only when the test moves
 * time. A second test shows that app id 1666 gets no trial.
 */
package com.norratro.webgame;

import static com.norratro.SocialTestSupport.signIn;
import static com.norratro.SocialTestSupport.startSdk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.service.PackageResource;
import com.norratro.sns.JacketActivity;
import com.norratro.sns.SocialGameWebView;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The time-limited trial of another app's web game on the Japan service, opened from a link on the
 * social screen when that app is not installed.
 */
@RunWith(RobolectricTestRunner.class)
public class TrialActivityTest {
	/**
	 * The last path segment, 2000, is the app id the trial receives, and the playtype query is
	 * dropped from the URL the trial loads.
	 */
	private static final String OTHER_GAME = "http://sb.pf.portal-b.example/2000?playtype=inapp";

	/**
	 * Looks a string resource up by name through PackageResource, so expected texts follow the
	 * app's resources instead of being written out here.
	 */
	private static String string(String name) {
		return RuntimeEnvironment.getApplication().getString(PackageResource.getInstance().getIdentifier("string", name));
	}

	/** The social screen, where the user taps a link to another app's game; returns what it started. */
	private static Intent tapOtherGame() {
		signIn(startSdk(GgeeSdk.SERVICE_ID_JAPAN), "alice@example.com");
		// that app is not installed
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		// The SDK starts its screens from the current activity, which is why the jacket's intent
		// is read from game.
		GgeeSdk.getInstance().setCurrentActivity(game);
		GgeeSdk.getInstance().startSocialActivity();
		Activity jacket = Robolectric.buildActivity(JacketActivity.class,
				shadowOf(game).getNextStartedActivityForResult().intent).setup().get();
		WebView page = (WebView) ((ViewGroup) jacket.findViewById(R.id.ggee_game_menu_web_view)).getChildAt(0);
		// Calling the client directly stands for the user's tap. Returning true means the page
		// does not load the link itself.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, OTHER_GAME));
		// Runs whatever the tap left on the main looper before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(jacket).getNextStartedActivity();
	}

	@Test
	public void trialPlaysTheOtherGameForFiveMinutesOfPlay() {
		Intent trial = tapOtherGame();
		assertEquals(TrialActivity.class.getName(), trial.getComponent().getClassName());
		assertEquals("2000", trial.getStringExtra("appid"));

		ActivityController<TrialActivity> controller = Robolectric.buildActivity(TrialActivity.class, trial).setup();
		TrialActivity activity = controller.get();
		WebView view = (WebView) ((ViewGroup) activity.findViewById(R.id.ggee_webgame_game_web_view_layout)).getChildAt(0);
		assertEquals("http://sb.pf.portal-b.example/2000", shadowOf(view).getLastLoadedUrl());
		assertEquals(string("ggee_trial_start_loader"), ShadowToast.getTextOfLatestToast());
		TextView header = activity.findViewById(R.id.ggee_webgame_header);
		// Five minutes of play before any time has passed.
		assertEquals("5 min 0 sec", header.getText().toString());

		// the other game may neither sell nor set alarms here
		SocialGameWebView.SocialGameJI js = (SocialGameWebView.SocialGameJI) shadowOf(view).getJavascriptInterface(
				"vividruntime");
		// A purchase request shows a refusal toast and opens no purchase screen.
		js.openPurchaseView("pay-1", "2000", 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(string("ggee_ticket_trial_game_purchase_not_support"), ShadowToast.getTextOfLatestToast());
		// The alarm request is dropped, so AlarmManager holds nothing.
		js.AlarmNotification(1, 60, "come back", 1);
		AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());

		// two minutes of play, ten minutes away, three minutes more: the trial ends
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		// Only resumed time counts: 5 minutes minus 2, with the 10 paused minutes not counted,
		// minus 2 more leaves 1 minute. For that reason no end dialog is shown yet, and one more
		// minute brings the count to zero.
		assertEquals("1 min 0 sec", header.getText().toString());
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		AlertDialog end = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(string("ggee_trial_finish_announce"), shadowOf(end).getMessage());
		// Confirming the end dialog finishes the trial once the looper runs.
		end.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());

		// used up: it does not start again
		TrialActivity again = Robolectric.buildActivity(TrialActivity.class, trial).setup().get();
		assertEquals(string("ggee_ticket_trial_game_next_gameplay"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The activity stays open until the user confirms the message.
		assertFalse(again.isFinishing());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(again.isFinishing());
	}

	@Test
	public void thisAppsOwnGameHasNoTrial() {
		signIn(startSdk(GgeeSdk.SERVICE_ID_JAPAN), "alice@example.com");
		// The intent is built by hand with appid 1666, so no link tap is needed to reach the
		// check.
		Intent own = new Intent(RuntimeEnvironment.getApplication(), TrialActivity.class).putExtra("appid", "1666");
		Robolectric.buildActivity(TrialActivity.class, own).setup();
		assertEquals(string("ggee_ticket_trial_game_not_support"),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}
}
