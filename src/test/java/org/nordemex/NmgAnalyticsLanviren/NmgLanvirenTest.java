package org.nordemex.NmgAnalyticsLanviren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.lanviren.sdk.Lanviren;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgLanvirenTest.ShadowNmgLanviren.class)
public class NmgLanvirenTest
{
	/** Records the engine callback. */
	@Implements(NmgLanviren.class)
	public static class ShadowNmgLanviren
	{
		/**
		 * Static, so setup resets it for each test.
		 */
		static int s_sessionActiveCalls = 0;

		@Implementation
		protected static void SetSessionActive()
		{
			++s_sessionActiveCalls;
		}
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;

	@Before
	public void startLauncher()
	{
		Lanviren.reset();
		ShadowNmgLanviren.s_sessionActiveCalls = 0;
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	}

	@After
	public void stop()
	{
		m_controller.pause().stop().destroy();
	}

	private static int sdkReceivers()
	{
		// The SDK's network receiver is counted through the connectivity action it registers for.
		return shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).size();
	}

	@Test
	public void sessionReportsActiveLogsEventsAndEnds() throws Exception
	{
		NmgLanviren lanviren = new NmgLanviren();
		lanviren.StartSession(m_controller.get(), "key-1", "frame", "");
		assertEquals(1, ShadowNmgLanviren.s_sessionActiveCalls);
		assertTrue(Lanviren.isSessionActive());
		assertEquals("key-1", Lanviren.getApiKey());

		lanviren.LogEvent("level_up", "{\"level\":3}");
		lanviren.LogEvent("opened", "");
		// Bad JSON still sends the event, without data.
		lanviren.LogEvent("shop", "{level");
		// Events reach the SDK from the main looper, so idle before reading them.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("level_up {\"level\":3}", "opened", "shop"), Lanviren.getEvents());

		lanviren.EndSession();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Lanviren.isSessionActive());
	}

	@Test
	public void callsAfterAnEndFromTheEngineThreadAreSkipped() throws Exception
	{
		NmgLanviren lanviren = new NmgLanviren();
		lanviren.StartSession(m_controller.get(), "key-1", "frame", "");
		Thread engine = new Thread(lanviren::EndSession);
		engine.start();
		engine.join(5000);
		// The end still waits on the UI thread: a later event or end is skipped.
		lanviren.LogEvent("late", "");
		// This second end is skipped as well, so it can't end anything twice.
		lanviren.EndSession();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Lanviren.isSessionActive());
		// "late" was skipped, not queued behind the end.
		assertTrue(Lanviren.getEvents().isEmpty());
	}

	@Test
	public void eventsBeforeTheSessionAreSkipped() throws Exception
	{
		new NmgLanviren().LogEvent("early", "{\"level\":1}");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(Lanviren.getEvents().isEmpty());
	}

	@Test
	public void aPauseLetsGoOfTheSdkReceiverOnlyWhileTheSessionRuns()
	{
		Activity a = m_controller.get();
		NmgLanviren lanviren = new NmgLanviren();
		lanviren.StartSession(a, "key-1", "frame", "");
		assertEquals(1, sdkReceivers());
		m_controller.pause();
		// The wrapper's pause unregisters the SDK receiver while its session runs.
		assertEquals(0, sdkReceivers());
		m_controller.resume();

		lanviren.EndSession();
		shadowOf(Looper.getMainLooper()).idle();
		// Another session of the SDK keeps its receiver through a pause: the ended wrapper is gone.
		Lanviren.startSession(a, "key-2", "frame");
		m_controller.pause();
		assertEquals(1, sdkReceivers());
		m_controller.resume();
		Lanviren.endSession();
	}
}
