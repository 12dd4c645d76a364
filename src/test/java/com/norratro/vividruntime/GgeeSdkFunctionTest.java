/*
 * Exercises the extension function the game's runtime calls, once setUp has run the whole first
 * start. That start is the device and login page from StartChain, sign-in on StubServer, and the
 * page's ticket_launchGame script, which starts the game activity; the extension's context and its
 * GgeeSdkFunction come last. call wraps Integer and String arguments as FREObjects and returns the
 * result as a string, or as a boolean when it is not a string. Requests that finish later answer
 * through context.statusEvents. event waits on that list and takes entries in order, so each test
 * reads events in the order it made its requests.
 */
package com.norratro.vividruntime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.norratro.GgeeSdk;
import com.norratro.StartChain;
import com.norratro.sns.JacketActivity;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The "Ggee" extension as the AIR runtime calls it from the running game: one context, its one
 * function, args[0] the code; answers come back as the function's value or as status events.
 */
@RunWith(RobolectricTestRunner.class)
public class GgeeSdkFunctionTest {
	private static final String EMAIL = "player@example.com";
	private StubServer server;
	private Activity game;
	private FREContext context;
	private FREFunction function;

	/** First start: the user signs in on the login page, which starts the game; its runtime loads the extension. */
	@Before
	public void setUp() throws Exception {
		server = StartChain.device();
		Activity login = StartChain.launch().get();
		StartChain.signIn(server, EMAIL);
		StartChain.js(StartChain.find(login.getWindow().getDecorView(), WebView.class), "ticket_launchGame");
		game = StartChain.start(shadowOf(login).getNextStartedActivity(), false).get();
		context = new GgeeSdkAPIExtension().createContext("");
		function = context.getFunctions().get("GgeeSdkFunction");
	}

	private Object call(Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			// Only Integer and String arguments are wrapped; anything else fails the String cast.
			objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
					: FREObject.newObject((String) args[i]);
		}
		FREObject result = function.call(context, objects);
		try {
			return result.getAsString();
		} catch (Exception notString) {
			// getAsString throws for a boolean result, which is then read with getAsBool; code 10
			// answers this way.
			return result.getAsBool();
		}
	}

	/** The next status event, {code, level}, once the request's worker has answered. */
	private String[] event() throws Exception {
		// until waits for a worker to post; remove(0) takes the oldest event, so answers line up
		// with the requests.
		StartChain.until(() -> !context.statusEvents.isEmpty());
		return context.statusEvents.remove(0);
	}

	@Test
	public void answersTokensAndThePlayerIdFromTheServer() throws Exception {
		// Code 1 answers SUCCESS at once and delivers the token later, as an event whose level is
		// ACCESS_TOKEN_RESULT.
		assertEquals("SUCCESS", call(1));
		String[] token = event();
		assertEquals("ACCESS_TOKEN_RESULT", token[1]);
		assertTrue(token[0], token[0].length() > 0);
		call(1);
		// A second code 1 gives the identical token, so code 1 reuses the token it already holds.
		assertArrayEquals(token, event());
		call(2);
		String[] fresh = event();
		assertEquals("ACCESS_TOKEN_RESULT", fresh[1]);
		// Code 2 fetches a new token from the server, so it differs from the kept one.
		assertNotEquals(token[0], fresh[0]);

		// the server knows the fresh token as this user's
		call(13);
		// Code 13 answers the player id, which is the user number, and saves it in playerIdInfo
		// under gmoPlayerId.
		assertArrayEquals(new String[] { server.userNo(EMAIL), "PLAYER_ID_RESULT" }, event());
		assertEquals(server.userNo(EMAIL),
				game.getSharedPreferences("playerIdInfo", Context.MODE_PRIVATE).getString("gmoPlayerId", ""));
		// the saved id is answered without asking the server (which has forgotten every token)
		String userNo = server.userNo(EMAIL);
		server.reset();
		call(13);
		assertArrayEquals(new String[] { userNo, "PLAYER_ID_RESULT" }, event());
	}

	@Test
	public void tokenFailureAnswersEmptyAndAlerts() throws Exception {
		server.reset();
		call(2);
		// The event still arrives after the failure, carrying an empty token.
		assertArrayEquals(new String[] { "", "ACCESS_TOKEN_RESULT" }, event());
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connection Error", shadowOf(alert).getTitle().toString());
		assertTrue(alert.isShowing());
		// signed in again, the next request gets a token
		StartChain.signIn(server, EMAIL);
		call(1);
		assertTrue(event()[0].length() > 0);
	}

	@Test
	public void dumpsConstantsToastsAndRefusesUnknownCodes() throws Exception {
		call(8);
		String[] dump = event();
		assertEquals("DUMP_RESULT", dump[1]);
		// Code 8 dumps GgeeSdk's constants as NAME:value pairs joined by dots, from INVALID_ID
		// first to SERVICE_ID_SAMSUNG last.
		assertTrue(dump[0], dump[0].startsWith("INVALID_ID:" + GgeeSdk.INVALID_ID + ".RESULT_ERROR_BAD_ARGUMENT:"
				+ GgeeSdk.RESULT_ERROR_BAD_ARGUMENT + "."));
		assertTrue(dump[0], dump[0].endsWith(".SERVICE_ID_KOREA:" + GgeeSdk.SERVICE_ID_KOREA + ".SERVICE_ID_SAMSUNG:"
				+ GgeeSdk.SERVICE_ID_SAMSUNG));
		// Code 9 shows its second argument as a toast.
		assertEquals("SUCCESS", call(9, "Hello AIR"));
		assertEquals("Hello AIR", ShadowToast.getTextOfLatestToast());
		// An unknown code, here 15, answers this text instead of throwing.
		assertEquals("function undefind!", call(15));
	}

	@Test
	public void answersAndClearsTheSavedPurchase() throws Exception {
		call(1);
		String token = event()[0];
		assertEquals(false, call(10));
		// Code 10 tells whether a payment id is saved; code 11 answers the token and that id
		// joined by a dot, with nothing after the dot when no id is saved.
		assertEquals(token + ".", call(11));
		// a purchase screen saved its payment id
		game.getSharedPreferences("ggee_purchase", Context.MODE_PRIVATE).edit().putString("paymentId", "P77").commit();
		assertEquals(true, call(10));
		assertEquals(token + ".P77", call(11));
		// Code 12 clears the saved payment id, so codes 10 and 11 return to their empty answers.
		assertEquals("SUCCESS", call(12));
		assertEquals(false, call(10));
		assertEquals(token + ".", call(11));
	}

	@Test
	public void menuDialogShowsTheUserIdAndOpensMyPage() throws Exception {
		call(14);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Three rows, for user id, my page and exit; each row's TextView is found and its title
		// compared.
		assertEquals(3, menu.getAdapter().getCount());
		String[] titles = { game.getString(R.string.opt_menu_userid), game.getString(R.string.opt_menu_mypage),
				game.getString(R.string.opt_menu_exit) };
		for (int i = 0; i < 3; i++) {
			TextView row = StartChain.find(menu.getAdapter().getView(i, null, new FrameLayout(game)), TextView.class);
			assertEquals(titles[i], row.getText().toString());
		}

		menu.clickOnItem(0);
		// Choosing the first row fetches the player id as a PLAYER_ID_RESULT event; once the main
		// looper runs, a dialog shows "User ID : " followed by the number.
		String[] id = event();
		assertArrayEquals(new String[] { server.userNo(EMAIL), "PLAYER_ID_RESULT" }, id);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("User ID : " + server.userNo(EMAIL),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		call(14);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The second row starts JacketActivity for a result, with request code 65539.
		ShadowActivity.IntentForResult myPage = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(JacketActivity.class.getName(), myPage.intent.getComponent().getClassName());
		assertEquals(65539, myPage.requestCode);

		// the social screen's account reset comes back to the game, which finishes and starts the launcher afresh
		shadowOf(game).receiveResult(myPage.intent, 131080, null);
		assertEquals(com.norratro.vividruntime.gg_1666.ExtensionAppEntry.class.getName(),
				shadowOf(game).getNextStartedActivity().getComponent().getClassName());
		assertTrue(game.isFinishing());
	}
}
