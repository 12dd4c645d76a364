/*
 * Drives the purchase functions of the extension context through its single "GgeeSdkFunction"
 * entry: an integer code comes first, then string arguments, as the game passes them. The store
 * server, the player and the game activity come from StoreTestBase. Each test starts from a new
 * context that already holds a fresh access token. Results come back either as the call's return
 * value or as status events {code, level} that arrive later, so the tests wait on event(i) in
 * order. Purchase screens are started from the game, rebuilt as SampleActivity, and their result
 * is handed back before the events are checked.
 */
package com.norratro.vividruntime;

import static com.norratro.StartChain.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.norratro.purchase.ItemInfoActivity;
import com.norratro.purchase.ItemListActivity;
import com.norratro.purchase.StoreTestBase;
import com.norratro.vividruntime.gg_1666.R;
import com.norratro.vividruntime.gg_1666.SampleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The purchase calls of the "Ggee" extension as the AIR game makes them: the purchase screens it
 * opens through SampleActivity, the queries, and the purchase data it keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseCallsTest extends StoreTestBase {
	private FREContext ggee;

	@Before
	public void createContext() throws Exception {
		// Resets the static context left by an earlier test before a new one is created.
		GgeeSdkAPIExtension.context = null;
		ggee = new GgeeSdkAPIExtension().createContext("");
		call(2); // a fresh access token for this player
		assertEquals("ACCESS_TOKEN_RESULT", event(0)[1]);
		// The token event is dropped so that each test counts its own events from index 0.
		ggee.statusEvents.clear();
	}

	/**
	 * Integer arguments are wrapped as ints and every other argument as a string, so anything but
	 * an Integer or a String fails the cast. The answer is read as a string first and, when the
	 * object holds no string, as a boolean.
	 */
	private Object call(Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			objects[i] = args[i] instanceof Integer ? FREObject.newObject((Integer) args[i])
					: FREObject.newObject((String) args[i]);
		}
		FREObject result = ggee.getFunctions().get("GgeeSdkFunction").call(ggee, objects);
		try {
			return result.getAsString();
		} catch (Exception notString) {
			return result.getAsBool();
		}
	}

	/** The i-th status event once it has come: {code, level}. */
	private String[] event(int i) throws InterruptedException {
		until(() -> ggee.statusEvents.size() > i);
		return ggee.statusEvents.get(i);
	}

	/** The activity the game started, as Android starts it in the game's task. */
	private SampleActivity sample() {
		Intent started = shadowOf(game).getNextStartedActivity();
		ActivityController<SampleActivity> controller = Robolectric.buildActivity(SampleActivity.class, started);
		shadowOf(controller.get()).setIsTaskRoot(false);
		// setup() takes the activity through create, start and resume before it is returned.
		return controller.setup().get();
	}

	@Test
	public void buysAnItemThenAsksAboutIt() throws Exception {
		// The later check of 0 coins shows that the purchase used all 100.
		server.addCoins(userNo, 100);
		// Code 4 only answers SUCCESS; the purchase itself is reported later as event 0.
		assertEquals("SUCCESS", call(4, "ITEM1"));
		SampleActivity sample = sample();
		Activity info = opened(sample, ItemInfoActivity.class).get();
		until(() -> info.findViewById(R.id.ggee_button_buy).isEnabled());
		info.findViewById(R.id.ggee_button_buy).performClick();
		returnResult(info, sample);

		// The event code is dot-separated into status, item id, payment id and a fourth field.
		// Code 11 below returns the fourth field and the payment id joined by a dot.
		String[] purchase = event(0)[0].split("\\.");
		assertEquals("PURCHASE_RESULT", event(0)[1]);
		assertEquals("0", purchase[0]);
		assertEquals("ITEM1", purchase[1]);
		String paymentId = purchase[2];
		assertTrue(sample.isFinishing());
		assertEquals(0, server.getCoins(userNo));
		// Code 10 answers true while purchase data is kept, and code 12 clears that data, so the
		// last check sees false.
		assertEquals(true, call(10));
		assertEquals(purchase[3] + "." + paymentId, call(11));

		// Codes 5, 6 and 7 answer only through events 1 to 3, in call order: whether ITEM1 was
		// bought, whether the payment id is known, and the history, which here holds one order.
		call(5, "ITEM1");
		assertEquals("1", event(1)[0]);
		assertEquals("IS_PURCHASE_RESULT", event(1)[1]);
		call(6, paymentId);
		assertEquals("1", event(2)[0]);
		assertEquals("IS_PAYMENT_ID_RESULT", event(2)[1]);
		call(7);
		assertTrue(event(3)[0].contains("<orderQuantity>1</orderQuantity>"));
		assertEquals("HISTORY_RESULT", event(3)[1]);

		call(12);
		assertEquals(false, call(10));
	}

	@Test
	public void itemListLeftWithBackReportsTheCancel() throws Exception {
		// Code 3 opens the item list instead of a single item.
		call(3);
		SampleActivity sample = sample();
		Activity list = opened(sample, ItemListActivity.class).get();
		list.onBackPressed();
		returnResult(list, sample);

		assertEquals("PURCHASE_RESULT", event(0)[1]);
		// "-9..." is five characters, so the length check requires something after the three empty
		// fields, meaning the fourth field is not empty.
		assertTrue(event(0)[0], event(0)[0].startsWith("-9...") && event(0)[0].length() > 5);
		assertEquals(false, call(10));
	}
}
