package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * One shadow records the engine's notification callbacks, and the other supplies the sender id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { NmgNotificationTest.ShadowNmgNotification.class, NmgNotificationTest.ShadowGcmAppId.class })
public class NmgNotificationTest
{
	/** Records the engine's callbacks (native: the engine's stand-in answers nothing). */
	@Implements(NmgNotification.class)
	public static class ShadowNmgNotification
	{
		/**
		 * Static for the static shadow methods. start clears it before each test.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation
		protected static void SetDeviceToken(String token) { calls.add("token " + token); }

		@Implementation
		protected static void NotificationCallback(int type, String id, String action, String payload, int state)
		{
			calls.add(type + " " + id + " " + action + " " + payload + " " + state);
		}
	}

	/** The engine's hidden sender id: this test's stand-in answers one made at run time. */
	@Implements(NmgMarketplaceGooglePlay.class)
	public static class ShadowGcmAppId
	{
		/**
		 * A new random value each run, so nothing depends on a fixed id.
		 */
		static final String senderId = java.util.UUID.randomUUID().toString();

		@Implementation
		protected static String UnobfuscatedGcmAppId() { return senderId; }
	}

	private ActivityController<NmgAppStartUpActivity> m_activity;
	private Application m_app;

	@Before
	public void start()
	{
		ShadowNmgNotification.calls.clear();
		m_activity = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_app = m_activity.get().getApplication();
	}

	@After
	public void stop()
	{
		m_activity.pause().stop().destroy();
	}

	private ShadowAlarmManager alarms()
	{
		return shadowOf((AlarmManager)m_app.getSystemService(Context.ALARM_SERVICE));
	}

	private Notification posted()
	{
		// Every notification is posted under tag "NM" and id 0, so this returns the most recent
		// one.
		return shadowOf((NotificationManager)m_app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification("NM", 0);
	}

	/** Android starting the service the last broadcast or call asked for. */
	private Service runStartedService(Class<? extends Service> expected) throws Exception
	{
		// Idles first so the broadcast's receiver has run and started its service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent = shadowOf(m_app).getNextStartedService();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		Service service = Robolectric.buildService(expected, intent).create().get();
		// An IntentService does its work in onHandleIntent, which is protected, so reflection
		// invokes it. Other services go through onStartCommand.
		if (service instanceof IntentService)
		{
			expected.getMethod("onHandleIntent", Intent.class).invoke(service, intent);
		}
		else
		{
			service.onStartCommand(intent, 0, 1);
		}
		return service;
	}

	private void setAppImportance(int importance)
	{
		// This app becomes the only running process, at the given importance. The receiver service
		// reads that importance to decide whether and how to call the engine.
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(m_app.getPackageName(), 1, null);
		info.importance = importance;
		shadowOf((ActivityManager)m_app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(info));
	}

	private void fireNextAlarm() throws Exception
	{
		// Fires the earliest alarm and then runs the service it starts.
		alarms().fireAlarm(alarms().peekNextScheduledAlarm());
		runStartedService(NmgNotificationReceiverService.class);
	}

	@Test
	public void localNotificationFiresAtItsTimeAndOpensTheLauncher() throws Exception
	{
		// One minute ahead.
		long at = System.currentTimeMillis() + 60000;
		NmgNotification.ScheduleLocalNotification(m_activity.get(), "L1", "Crops are ready", at, "farm=1", 3, "default", new String[] { "harvest" }, new String[] { "Harvest" });
		// The alarm is set for exactly the requested time.
		assertEquals(at, alarms().peekNextScheduledAlarm().getTriggerAtMs());

		fireNextAlarm();

		Notification n = posted();
		assertEquals("Crops are ready", shadowOf(n).getContentText());
		assertEquals("Harvest", n.actions[0].title);
		Intent opens = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(NmgAppStartUpActivity.class.getName(), opens.getComponent().getClassName());
		// Tapping opens the launcher with the payload as an extra.
		assertEquals("farm=1", opens.getStringExtra("payload"));
		// The app is running in the foreground, so the engine hears of it at once.
		assertEquals(List.of("0 L1 Default farm=1 0"), ShadowNmgNotification.calls);
	}

	@Test
	public void localNotificationInTheBackgroundOrWithTheAppStopped() throws Exception
	{
		setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		NmgNotification.ScheduleLocalNotification(m_activity.get(), "L2", "Back soon", System.currentTimeMillis(), null, 0, null, null, null);
		fireNextAlarm();
		// A cached app reports state 1, and the missing payload arrives as null.
		assertEquals(List.of("0 L2 Default null 1"), ShadowNmgNotification.calls);

		// When only this service keeps the process the engine is not called, but the notification shows.
		setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
		NmgNotification.ScheduleLocalNotification(m_activity.get(), "L3", "Gone", System.currentTimeMillis(), null, 0, null, null, null);
		fireNextAlarm();
		// Still one call: L3 added none.
		assertEquals(1, ShadowNmgNotification.calls.size());
		assertEquals("Gone", shadowOf(posted()).getContentText());
	}

	@Test
	public void bootSchedulesTheStoredNotificationsAgain() throws Exception
	{
		long now = System.currentTimeMillis();
		NmgNotification.ScheduleLocalNotification(m_activity.get(), "early", "First", now + 1000, null, 0, null, null, null);
		NmgNotification.ScheduleLocalNotification(m_activity.get(), "late", "Second", now + 9000, null, 0, null, null, null);
		// The first one is delivered, which takes it off the scheduled list.
		fireNextAlarm();
		// A reboot loses every alarm.
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) ((AlarmManager)m_app.getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);

		m_app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		runStartedService(NmgNotificationReceiverService.class);

		// Only "late" is rescheduled. The delivered one is not.
		assertEquals(1, alarms().getScheduledAlarms().size());
		assertEquals(now + 9000, alarms().peekNextScheduledAlarm().getTriggerAtMs());
		assertEquals("late", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("id"));
	}

	private Intent gcmMessage(String... keyValues)
	{
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(m_app.getPackageName());
		// "from" must not reach the engine's payload, as pushMessageBecomesANotification checks.
		intent.putExtra("from", "gcm-sender");
		for (int i = 0; i < keyValues.length; i += 2) intent.putExtra(keyValues[i], keyValues[i + 1]);
		return intent;
	}

	/** A message broadcast reaching the receiver, the messages service and the notification service. */
	private void receivePush(Intent message) throws Exception
	{
		m_app.sendBroadcast(message);
		runStartedService(NmgMarketplaceGooglePlayNotificationsService.class);
		runStartedService(NmgNotificationReceiverService.class);
	}

	@Test
	public void pushMessageBecomesANotification() throws Exception
	{
		receivePush(gcmMessage("message", "Your crops were watered", "badgeNumber", "2"));

		assertEquals("Your crops were watered", shadowOf(posted()).getContentText());
		assertEquals(1, ShadowNmgNotification.calls.size());
		String call = ShadowNmgNotification.calls.get(0);
		// The id is "PN" followed by the message's String.hashCode, so identical messages share an
		// id.
		assertTrue(call, call.startsWith("1 PN" + "Your crops were watered".hashCode() + " Default {") && call.endsWith("} 0"));
		JSONObject data = new JSONObject(call.substring(call.indexOf('{'), call.lastIndexOf('}') + 1));
		assertEquals(2, data.getInt("badgeNumber"));
		assertFalse(data.has("from"));
	}

	@Test
	public void silentPushOnlyCallsTheEngineAndHelpshiftShowsNothing() throws Exception
	{
		setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
		receivePush(gcmMessage("message", "sync", "content-available", "1"));
		// content-available marks a silent push. No notification is posted, and the engine gets
		// state 3.
		assertNull(posted());
		assertTrue(ShadowNmgNotification.calls.get(0), ShadowNmgNotification.calls.get(0).endsWith(" 3"));

		setAppImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
		// A message from this origin posts nothing, yet in the foreground the engine still hears
		// of it with state 0.
		receivePush(gcmMessage("message", "A reply", "origin", "helpshift"));
		assertNull(posted());
		assertTrue(ShadowNmgNotification.calls.get(1), ShadowNmgNotification.calls.get(1).endsWith(" 0"));
	}

	@Test
	public void badgesGoToALauncherThatShowsThem() throws Exception
	{
		// With no receiver for BADGE_COUNT_UPDATE, badging is unsupported.
		assertFalse(NmgNotification.GetBadgingSupported(m_app));

		ComponentName launcher = new ComponentName("home.launcher", "home.launcher.BadgeReceiver");
		shadowOf(m_app.getPackageManager()).addReceiverIfNotPresent(launcher);
		shadowOf(m_app.getPackageManager()).addIntentFilterForReceiver(launcher, new IntentFilter("android.intent.action.BADGE_COUNT_UPDATE"));
		assertTrue(NmgNotification.GetBadgingSupported(m_app));

		NmgNotification.ScheduleLocalNotification(m_activity.get(), "B1", "Badge", System.currentTimeMillis(), null, 5, null, null, null);
		fireNextAlarm();

		Intent badge = null;
		// Keeps the last badge broadcast that was sent.
		for (Intent i : shadowOf(m_app).getBroadcastIntents()) if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())) badge = i;
		// The count is the 5 passed when scheduling.
		assertEquals(5, badge.getIntExtra("badge_count", -1));
		assertEquals(m_app.getPackageName(), badge.getStringExtra("badge_count_package_name"));
		assertEquals(NmgAppStartUpActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
	}

	@Test
	public void pushRegistrationRunsTheRegistrationService() throws Exception
	{
		// Deinitialise runs in finally so later tests start unregistered.
		assertTrue(NmgMarketplaceGooglePlayNotifications.Initialise(m_activity.get()));
		try
		{
			NmgMarketplaceGooglePlayNotifications.Register();
			runStartedService(NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);
			assertEquals(1, ShadowNmgNotification.calls.size());
			String token = ShadowNmgNotification.calls.get(0);
			assertTrue(token.length() > "token ".length());

			// Unregistering clears the engine's token and deletes it, so the next one is new.
			NmgMarketplaceGooglePlayNotifications.Unregister();
			// Unregister reports an empty token synchronously.
			assertEquals("token ", ShadowNmgNotification.calls.get(1));
			// This run deletes the token and adds no call, so the registration below is call 2.
			runStartedService(NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);
			NmgMarketplaceGooglePlayNotifications.Register();
			runStartedService(NmgMarketplaceGooglePlayInstanceIDRegistrationService.class);
			assertEquals(3, ShadowNmgNotification.calls.size());
			assertNotEquals(token, ShadowNmgNotification.calls.get(2));

			// A token refresh registers again.
			Robolectric.buildService(NmgMarketplaceGooglePlayInstanceIDListenerService.class, new Intent("com.google.android.gms.iid.InstanceID")).create().startCommand(0, 1);
			// A refresh only starts the registration service, and the test does not run it here.
			assertEquals(NmgMarketplaceGooglePlayInstanceIDRegistrationService.class.getName(), shadowOf(m_app).getNextStartedService().getComponent().getClassName());
		}
		finally
		{
			NmgMarketplaceGooglePlayNotifications.Deinitialise();
		}
	}
}
