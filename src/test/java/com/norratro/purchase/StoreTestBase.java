/*
 * Shared setup and helpers for the purchase tests. Before each test startStore resets the server,
 * builds the game activity, creates the SDK with service 2, signs the player in by cookie and
 * fetches the access token. The helpers follow a result's path. opened builds the screen the
 * caller started for a result; returnResult and gameReceives pass a finished screen's result up,
 * the latter into the SDK and so to the listener. offMain runs blocking calls on a worker thread
 * while it keeps the main looper idling.
 */
package com.norratro.purchase;

import static com.norratro.StartChain.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.CookieManager;

import com.norratro.GgeeSdk;
import com.norratro.Network;
import com.norratro.Purchase;
import com.norratro.PurchaseOnResultListener;
import com.norratro.service.ServiceManager;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import air.jp.boi.BoiLeague.AppEntry;
import stubserver.StubServer;

/**
 * What each purchase test starts from: the stand-in server with its catalogue, the SDK made as
 * InitActivity makes it, the running game (the AIR runtime's activity) as the SDK's activity, and
 * a signed-in player with an access token.
 */
public abstract class StoreTestBase {
	protected static final String EMAIL = "buyer@example.com";
	/** The request code the game starts the purchase screens with. */
	protected static final int REQUEST = 4096;

	protected StubServer server;
	protected Activity game;
	protected String userNo;
	protected String token;
	protected final Result result = new Result();

	/** The game's purchase result listener. */
	protected static class Result implements PurchaseOnResultListener {
		/**
		 * Volatile and written last in onResult, so a thread that sees a non-null code also sees
		 * the item code and payment id set before it.
		 */
		public volatile Integer code;
		public String itemCode;
		public String paymentId;

		@Override
		public void onResult(Purchase p, int result, String itemCode, String paymentId) {
			this.itemCode = itemCode;
			this.paymentId = paymentId;
			this.code = result;
		}
	}

	@Before
	public void startStore() throws Exception {
		server = StubServer.start();
		// Reset so coins and state from an earlier test do not carry over into this one.
		server.reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		game = Robolectric.buildActivity(AppEntry.class).setup().get();
		GgeeSdk.createInstance(game, R.xml.ggee_config, game.getString(R.string.app_name), R.drawable.icon,
				"com.norratro.vividruntime.gg_1666.ExtensionAppEntry", 2);
		GgeeSdk.getInstance().setCurrentActivity(game);
		// The sign-in cookie is set for the SDK's server address, so the token fetch below is made
		// as this player.
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getServerAddress(), server.signIn(EMAIL));
		userNo = server.userNo(EMAIL);
		// The token fetch blocks, so it runs off the main thread.
		token = offMain(Network::getAccessToken);
		assertNotNull(token);
	}

	/** Runs a blocking call on a thread of its own, as a game must. */
	protected static <T> T offMain(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		// The main looper is idled while waiting, so work the call posts to it and then waits on
		// can run instead of hanging both threads.
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		try {
			return task.get();
		} catch (java.util.concurrent.ExecutionException e) {
			// Unwraps the cause so a test sees the call's own exception; a cause that is not an
			// Exception stays wrapped.
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Opens the screen that the activity started for a result (waiting for the start when it comes
	 * from another thread), with the activity as its caller.
	 */
	protected static <T extends Activity> ActivityController<T> opened(Activity from, Class<T> type)
			throws InterruptedException {
		// Polled because the start may come from another thread after some delay.
		until(() -> shadowOf(from).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// Fails the test at once if a different screen was started.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		ActivityController<T> screen = Robolectric.buildActivity(type, started.intent);
		// The screen's calling activity is set to the starter, as a real start for a result would
		// set it.
		shadowOf(screen.get()).setCallingActivity(from.getComponentName());
		return screen.setup();
	}

	/** Waits until the screen has finished and hands its result to the activity that started it. */
	protected static void returnResult(Activity screen, Activity to) throws InterruptedException {
		// The result code and intent are read only after the screen finishes, when they are final.
		until(screen::isFinishing);
		shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
	}

	/** A purchase of this player reporting to the game's listener. */
	protected Purchase purchase(String itemCode) {
		Purchase p = new Purchase(token);
		p.setItemCode(itemCode);
		p.setIconDir("/assets/purchaseitems/");
		p.setResultListener(result);
		return p;
	}

	/** The game's onActivityResult: the finished screen's result goes to the SDK, then to the listener. */
	protected void gameReceives(Activity screen) throws InterruptedException {
		until(screen::isFinishing);
		// The SDK gets the same request code the screens were started with, as a game's
		// onActivityResult would pass it.
		GgeeSdk.getInstance().onPurchaseActivityResult(REQUEST, shadowOf(screen).getResultCode(),
				shadowOf(screen).getResultIntent());
		// The listener may run on another thread, so this waits for the code; it must be null
		// beforehand or the wait ends at once.
		until(() -> result.code != null);
	}

	/** Waits for the error dialog and presses its OK. */
	protected static void pressOk(Activity screen, int dialogId) throws InterruptedException {
		// Reads the id of the last dialog shown, then checks it before pressing OK.
		until(() -> shadowOf(screen).getLastShownDialogId() != null);
		assertEquals(Integer.valueOf(dialogId), shadowOf(screen).getLastShownDialogId());
		((AlertDialog) shadowOf(screen).getDialogById(dialogId)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
