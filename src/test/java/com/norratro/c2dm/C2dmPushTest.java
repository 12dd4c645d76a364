package com.norratro.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.google.android.gsf.PushRegistrationService;
import com.norratro.service.ServiceManager;
import com.norratro.vividruntime.gg_1666.ExtensionAppEntry;
import com.norratro.vividruntime.gg_1666.InitActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import stubserver.StubServer;

/**
 * The SDK's push as the app runs it: the SDK made by InitActivity, registration through the push
 * service stand-in and the stand-in server, messages from the push service, the tap.
 */
@RunWith(RobolectricTestRunner.class)
public class C2dmPushTest {
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	private Application app;
	private Activity activity;
	private StubServer server;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		org.robolectric.shadows.ShadowLog.stream = System.out;
		server = StubServer.start();
		server.reset();
		activity = Robolectric.buildActivity(InitActivity.class).setup().get();
		shadowOf(app).clearStartedServices();
	}

	/** Runs the broadcasts on the main looper and returns the service of this class that they started. */
	private Intent startedService(Class<?> type) {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			if (started.getComponent() != null ? type.getName().equals(started.getComponent().getClassName())
					: type == PushRegistrationService.class && "com.google.android.gsf".equals(started.getPackage())) {
				return started;
			}
		}
		throw new AssertionError("not started: " + type.getName());
	}

	/** The push service answers the app's REGISTER/UNREGISTER request; the app handles the answer. */
	private void pushServiceAnswers() {
		Intent request = startedService(PushRegistrationService.class);
		Robolectric.buildService(PushRegistrationService.class, request).create().startCommand(0, 1);
		runReceiverService();
	}

	private void runReceiverService() {
		Intent handed = startedService(C2DMReceiverService.class);
		Robolectric.buildIntentService(C2DMReceiverService.class, handed).create().handleIntent();
	}

	private void signIn(String email) {
		CookieManager.getInstance().setCookie(ServiceManager.getInstance().getPaymentErrorUrl(), server.signIn(email));
	}

	@Test
	public void registersWhenTheUserIsLoggedInAndPostsTheId() {
		signIn("push@example.com");
		C2dmManager.getInstance().getGcmHandler().setStatus(activity, 1);
		pushServiceAnswers();

		String regId = PushRegistrationService.getRegistrationId(app.getPackageName(), C2DMSettings.getSenderId(app));
		assertNotNull(regId);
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
		assertEquals("", C2DMSettings.getRegistrationId(app));
		List<Map<String, String>> posted = server.getPushRegistrations();
		assertEquals(2, posted.size());
		assertEquals("0", posted.get(1).get("status"));
	}

	@Test
	public void versionTwoMessageBecomesANotificationWhoseTapOpensTheLauncher() throws Exception {
		Intent push = new Intent(RECEIVE).setPackage(app.getPackageName()).addCategory(app.getPackageName())
				.putExtra("v", "2").putExtra("m", "Your turn").putExtra("b", "1").putExtra("id", "5")
				.putExtra("u", "77").putExtra("g", "");
		app.sendBroadcast(push);
		runReceiverService();

		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(5);
		assertNotNull(notification);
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
}
