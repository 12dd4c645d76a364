/*
 * Tests AlarmScheduler end to end with Robolectric. Alarms are set through AlarmScheduler, and
 * fire sends the scheduled broadcast, checks that AlarmReceiverService was started and runs that
 * service's intent. The tests then inspect the resulting notification or AlarmActivity, and what
 * each one launches. setUp first builds InitActivity so the SDK exists, and sets the trigger time
 * one hour ahead.
 */
package com.norratro.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.norratro.GgeeSdk;
import com.norratro.vividruntime.gg_1666.ExtensionAppEntry;
import com.norratro.vividruntime.gg_1666.InitActivity;
import com.norratro.vividruntime.gg_1666.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

import stubserver.StubServer;

/**
 * Alarms as the game's web page sets them: armed in AlarmManager, fired to AlarmReceiver, shown
 * by AlarmReceiverService as a notification or AlarmActivity's dialog, re-armed after a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {
	private Application app;
	private AlarmManager alarms;
	private NotificationManager notifications;
	/**
	 * One hour after setUp, so every alarm lies in the future.
	 */
	private long at;
	/** A banner image at the stand-in server, its URL with ',' and ':' in it. */
	private String banner;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(InitActivity.class).setup();
		alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		at = System.currentTimeMillis() + 3600000L;
		StubServer server = StubServer.start();
		server.reset();
		banner = "http://stg-web.portal-b.example:10080/os/v1/images/" + server.userNo("banner@example.com")
				+ "/profile/large?format=png&for=event,12:00";
	}

	/** Fires the alarm and runs the service AlarmReceiver started for it. */
	private void fire(ScheduledAlarm alarm) {
		// Firing delivers the alarm's broadcast; idling lets AlarmReceiver run and start its
		// service.
		shadowOf(alarms).fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlarmReceiverService.class.getName(), started.getComponent().getClassName());
		// handleIntent runs the service's work synchronously, so the notification or dialog exists
		// when fire returns.
		Robolectric.buildIntentService(AlarmReceiverService.class, started).create().handleIntent();
	}

	@Test
	public void alarmFiresAsANotificationThatOpensTheLauncher() {
		AlarmScheduler.setAlarm(app, at, 7, 0, 1, "Stamina is full");
		ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		assertEquals(at, alarm.triggerAtTime);
		fire(alarm);

		// For alarm id 7 the notification is expected under id 30007.
		Notification notification = shadowOf(notifications).getNotification(30007);
		assertEquals("Stamina is full", notification.tickerText.toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ExtensionAppEntry.class.getName(), open.getComponent().getClassName());
		assertEquals("1666", open.getStringExtra("appid"));
		assertEquals("direct", open.getStringExtra("playtype"));
	}

	@Test
	public void dialogAlarmShowsAlarmActivityEvenWhenTheSdkIsNotCreated() throws Exception {
		AlarmScheduler.setAlarm(app, at, 8, 1, 0, "Come back");
		// the alarm fires in a new process: no SDK instance
		java.lang.reflect.Field sdk = GgeeSdk.class.getDeclaredField("instance");
		sdk.setAccessible(true);
		sdk.set(null, null);
		fire(shadowOf(alarms).peekNextScheduledAlarm());

		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmActivity.class.getName(), dialog.getComponent().getClassName());
		AlarmActivity activity = Robolectric.buildActivity(AlarmActivity.class, dialog).setup().get();
		assertEquals("Come back", ((TextView) activity.findViewById(R.id.ggee_dialog_message)).getText().toString());
		activity.findViewById(R.id.ggee_dialog_btn_positive).performClick();
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(ExtensionAppEntry.class.getName(), open.getComponent().getClassName());
		assertEquals("1666", open.getStringExtra("appid"));
		// Unlike the notification path, the dialog's launch intent carries no playtype.
		assertNull(open.getStringExtra("playtype"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void bannerAlarmFiresAsABannerNotification() {
		AlarmScheduler.setAlarmBanner(app, at, 3, "1666", "New event", "Event", banner);
		fire(shadowOf(alarms).peekNextScheduledAlarm());

		// Banner 3 of app "1666" is expected under notification id 16660003. The 160-pixel width
		// shows that the picture was fetched and decoded from the banner URL.
		Notification notification = shadowOf(notifications).getNotification(16660003);
		assertEquals("New event", notification.tickerText.toString());
		assertEquals(160, ((android.graphics.Bitmap) notification.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ExtensionAppEntry.class.getName(), open.getComponent().getClassName());
		assertEquals("direct", open.getStringExtra("playtype"));
	}

	@Test
	public void removeCancelsAndARestartRearmsWhatIsStored() {
		AlarmScheduler.setAlarm(app, at, 7, 0, 0, "Stamina is full");
		AlarmScheduler.setAlarm(app, at + 1000, 9, 1, 0, "Come back");
		AlarmScheduler.setAlarmBanner(app, at + 2000, 3, "1666", "New event", "Event", banner);
		// Removing alarm 9 leaves the plain alarm 7 and the banner.
		AlarmScheduler.removeAlarm(app, 9);
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

		// Clearing the scheduled alarms and then broadcasting BOOT_COMPLETED mimics a reboot,
		// after which only the stored alarms are armed again.
		ShadowAlarmManager.reset();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		List<ScheduledAlarm> rearmed = shadowOf(alarms).getScheduledAlarms();
		assertEquals(2, rearmed.size());
		// The test expects the plain alarm first and the banner second in the scheduled list.
		Intent alarm = shadowOf(rearmed.get(0).operation).getSavedIntent();
		assertEquals(30007, alarm.getIntExtra("id", 0));
		assertEquals("Stamina is full", alarm.getStringExtra("msg"));
		Intent bannerAlarm = shadowOf(rearmed.get(1).operation).getSavedIntent();
		assertEquals(at + 2000, rearmed.get(1).triggerAtTime);
		assertEquals(banner, bannerAlarm.getStringExtra("banner"));
		assertEquals("Event", bannerAlarm.getStringExtra("title"));

		// Banners are removed by app id and banner id; with both removed, nothing stays scheduled.
		AlarmScheduler.removeAlarmBanner(app, "1666", 3);
		AlarmScheduler.removeAlarm(app, 7);
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	@Test
	public void destroyedServiceEndsItsWorkerThread() throws Exception {
		ServiceController<AlarmReceiverService> service = Robolectric.buildService(AlarmReceiverService.class).create();
		// Reads IntentService's private mServiceLooper to find its worker thread; destroy must
		// make that thread end within 5 seconds.
		java.lang.reflect.Field looper = IntentService.class.getDeclaredField("mServiceLooper");
		looper.setAccessible(true);
		Thread worker = ((Looper) looper.get(service.get())).getThread();
		service.destroy();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
