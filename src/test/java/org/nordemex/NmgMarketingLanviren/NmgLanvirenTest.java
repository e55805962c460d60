package org.nordemex.NmgMarketingLanviren;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The shadow replaces NmgLanviren's static engine callback, so the test counts session starts
 * instead of reaching the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgLanvirenTest.ShadowNmgLanviren.class)
public class NmgLanvirenTest
{
	/** Records the engine callback. */
	@Implements(NmgLanviren.class)
	public static class ShadowNmgLanviren
	{
		/**
		 * Static, so it outlives a test; startLauncher resets it before each one.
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
		// The SDK keeps its session, key and events statically, so an earlier test's state would
		// leak in without this reset.
		Lanviren.reset();
		ShadowNmgLanviren.s_sessionActiveCalls = 0;
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	}

	@After
	public void stop()
	{
		m_controller.pause().stop().destroy();
	}

	@Test
	public void initialiseReportsTheSessionLogsEventsAndDeinitialiseEndsIt() throws Exception
	{
		NmgLanviren lanviren = new NmgLanviren();
		// Events before the session has started are skipped.
		lanviren.LogEvent("early", "");
		// From the engine's thread, the session starts on the UI thread.
		Thread engine = new Thread(() -> lanviren.Initialise(m_controller.get(), "app-1", "", "user-1"));
		engine.start();
		// Initialise returns without waiting for the UI thread, so the count is still zero until
		// the main looper idles.
		engine.join(5000);
		assertEquals(0, ShadowNmgLanviren.s_sessionActiveCalls);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowNmgLanviren.s_sessionActiveCalls);
		assertTrue(Lanviren.isSessionActive());
		assertEquals("app-1", Lanviren.getApiKey());

		lanviren.LogEvent("level_up", "{\"level\":3}");
		lanviren.LogEvent("opened", "");
		// Logged events are also run on the UI thread; "early" is absent because no session was
		// active when it was logged.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("level_up {\"level\":3}", "opened"), Lanviren.getEvents());

		lanviren.Deinitialise();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Lanviren.isSessionActive());
	}

	@Test
	public void callsAfterADeinitialiseFromTheEngineThreadAreSkipped() throws Exception
	{
		NmgLanviren lanviren = new NmgLanviren();
		lanviren.Initialise(m_controller.get(), "app-1", "", "user-1");
		shadowOf(Looper.getMainLooper()).idle();
		Thread engine = new Thread(lanviren::Deinitialise);
		engine.start();
		// Joined, but the end of the session is only posted, so the session is still live here.
		engine.join(5000);
		// The end still waits on the UI thread: a later event or deinitialise is skipped.
		lanviren.LogEvent("late", "");
		lanviren.Deinitialise();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Lanviren.isSessionActive());
		// Empty: "late" was dropped, and the second Deinitialise did not run.
		assertTrue(Lanviren.getEvents().isEmpty());
	}
}
