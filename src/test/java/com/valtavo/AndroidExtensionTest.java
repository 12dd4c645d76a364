/*
 * Calls the single "AndroidExtensionFunction" of a new AndroidExtension context with an integer
 * code first and checks what each code returns or dispatches as a status event. setUp starts
 * AppEntry, grants phone-state permission, fixes ANDROID_ID and makes ExtensionDataManager load
 * its push switches again. The services that the calls start, GCMIntentService and
 * FinishMissonService, are rebuilt from their recorded intents and run by hand. Notifications,
 * toasts and vibration are then read from Robolectric shadows.
 */
package com.valtavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;
import com.norratro.vividruntime.gg_1666.FinishMissonService;
import com.norratro.vividruntime.gg_1666.GCMIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

import air.jp.boi.BoiLeague.AppEntry;

/**
 * The "android" extension as the AIR runtime calls it: one context, one function, args[0] the code.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidExtensionTest {
	private FREContext context;
	private Activity activity;

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// Granted for the telephony reads that code 2 makes.
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// AppEntry has to start before the context is created, because its onCreate attaches the
		// activity that the context's getActivity returns.
		activity = Robolectric.buildActivity(AppEntry.class).setup().get();
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		try {
			// a new process: the switches are loaded again from the "pushsetting" preferences
			java.lang.reflect.Field loaded = ExtensionDataManager.class.getDeclaredField("mFirstFlag");
			loaded.setAccessible(true);
			// The singleton outlives each test, so without this reset the switches set by one test
			// could stay in memory for the next.
			loaded.setBoolean(ExtensionDataManager.GetInstance(), false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		// Clears the static context kept from an earlier test before a new one is created.
		AndroidExtension.context = null;
		context = new AndroidExtension().createContext("");
		// Events from creating the context are dropped so that each test reads its own from index
		// 0.
		context.statusEvents.clear();
	}

	/**
	 * Unlike the purchase tests' helper, this one also wraps Booleans. A null answer is returned
	 * as null, and any other answer is read as a string, then as a boolean.
	 */
	private Object call(Object... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++) {
			Object a = args[i];
			objects[i] = a instanceof Integer ? FREObject.newObject((Integer) a)
					: a instanceof Boolean ? FREObject.newObject((Boolean) a) : FREObject.newObject((String) a);
		}
		FREObject result = context.getFunctions().get("AndroidExtensionFunction").call(context, objects);
		if (result == null) {
			return null;
		}
		try {
			return result.getAsString();
		} catch (Exception notString) {
			return result.getAsBool();
		}
	}

	@Test
	public void answersAndroidIdAndPhoneFields() throws Exception {
		assertEquals("a1b2c3d4e5f60718", call(0));
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("351234");
		shadowOf(tm).setLine1Number("0901234");
		shadowOf(tm).setSimSerialNumber("8981");
		shadowOf(tm).setSubscriberId("4401");
		// Code 2 joins device id, line number, software version, SIM serial and subscriber id with
		// dots. The version is read from the manager, so the expectation holds whatever value
		// Robolectric reports.
		assertEquals("351234.0901234." + tm.getDeviceSoftwareVersion() + ".8981.4401", call(2));
	}

	@Test
	public void showsToastAndVibrates() throws Exception {
		assertEquals("SUCCESS", call(1, "hello", true));
		assertEquals("hello", ShadowToast.getTextOfLatestToast());
		// Code 8 vibrates for the given number of milliseconds, read back as a long.
		call(8, 250);
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(250L, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void registersWithPushServiceAndReportsTheId() throws Exception {
		// Before any registration, code 3 answers an empty string and starts GCMIntentService to
		// register.
		assertEquals("", call(3));
		Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
		// The service runs only when it is built by hand; handleIntent delivers the intent on this
		// thread.
		Robolectric.buildIntentService(GCMIntentService.class, registration).create().handleIntent();
		String regId = registration.getStringExtra("registration_id");
		assertEquals(regId, context.statusEvents.get(0)[0]);
		assertEquals("RECIEVE_REGISTRATION_ID", context.statusEvents.get(0)[1]);
		// The id is taken from the intent the service received, and code 3 now answers it.
		assertEquals(regId, call(3));
		// Once an id is kept, code 3 does not start the service again.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
	}

	@Test
	public void storesPushSwitches() throws Exception {
		// Code 4 sets three switches that codes 5, 6 and 7 read back, and codes 10 and 11 change
		// the second and third. The preferences show them saved as league, venus and mission:
		// after 10 true and 11 false, codes 6 and 7 give true and false, and so do venus and
		// mission.
		call(4, true, false, true);
		assertEquals(true, call(5));
		assertEquals(false, call(6));
		assertEquals(true, call(7));
		call(10, true);
		call(11, false);
		assertEquals(true, call(6));
		assertEquals(false, call(7));
		android.content.SharedPreferences sp = activity.getSharedPreferences("pushsetting", Context.MODE_PRIVATE);
		assertTrue(sp.getBoolean("league", false));
		assertTrue(sp.getBoolean("venus", false));
		assertFalse(sp.getBoolean("mission", true));
	}

	@Test
	public void missionServicePostsItsNotificationAfterTheDelay() throws Exception {
		// Only the third switch, mission, is on.
		call(4, false, false, true);
		// Code 12 starts FinishMissonService, which carries the monster name as an extra.
		call(12, 0, "Slime");
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(FinishMissonService.class.getName(), started.getComponent().getClassName());
		assertEquals("Slime", started.getStringExtra("monsterName"));
		Robolectric.buildIntentService(FinishMissonService.class, started).create().handleIntent();
		java.util.Calendar tokyo = java.util.Calendar.getInstance(TimeZone.getTimeZone("Asia/Tokyo"));
		// Minutes since midnight in Tokyo. For example, 6:30 gives 390, the last quiet minute,
		// where no notification is expected, and 6:31 gives 391 and one notification.
		int minutes = tokyo.get(java.util.Calendar.HOUR_OF_DAY) * 60 + tokyo.get(java.util.Calendar.MINUTE);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// quiet between 0:00 and 6:30 Tokyo time
		assertEquals(minutes <= 6 * 60 + 30 ? 0 : 1, shadowOf(nm).size());
	}

	@Test
	public void pushMessageNotifiesOnlyWhenItsSwitchIsOn() throws Exception {
		// Only the second switch, venus, is on. A message whose first ';' field is 0 posts
		// nothing. One whose first field is 1 posts notification 1 with the second field, tick, as
		// its ticker.
		call(4, false, true, false);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent league = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "0;tick;League;starts");
		Robolectric.buildIntentService(GCMIntentService.class, league).create().handleIntent();
		assertEquals(0, shadowOf(nm).size());
		Intent venus = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "1;tick;Venus;arrived");
		Robolectric.buildIntentService(GCMIntentService.class, venus).create().handleIntent();
		assertNotNull(shadowOf(nm).getNotification(1));
		assertEquals("tick", shadowOf(nm).getNotification(1).tickerText.toString());
	}

	@Test
	public void unknownCodeAndMissingArgumentAnswerMessages() throws Exception {
		// An unknown code answers a message containing the code instead of throwing. Code 1
		// without its text fails on the missing argument and answers "Exception=" followed by the
		// detail.
		assertEquals("指定されたtype=99の関数はサポートされていません。", call(99));
		assertTrue(((String) call(1)).startsWith("Exception="));
	}

	@Test
	public void argumentOfTheWrongTypeWithoutAMessageAnswersNull() throws Exception {
		// the runtime's type error has no message
		FREObject wrongType = new FREObject("yes") {
			@Override
			public boolean getAsBool() throws FRETypeMismatchException {
				throw new FRETypeMismatchException();
			}
		};
		// Code 9 reads its argument as a boolean. When that throws without a message, the function
		// answers null, where code 1's failure answers an "Exception=" string.
		assertNull(context.getFunctions().get("AndroidExtensionFunction").call(context,
				new FREObject[] { FREObject.newObject(9), wrongType }));
	}
}
