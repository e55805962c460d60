package org.nordemex.NmgAnalyticsFlurry;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NmgFlurryTest
{
	private ActivityController<NmgAppStartUpActivity> m_controller;

	@Before
	public void startLauncher() throws Exception
	{
		// The one-time init flag is static and nothing clears it: each test starts as a new process.
		Field f = NmgFlurry.class.getDeclaredField("s_initialised");
		f.setAccessible(true);
		f.setBoolean(null, false);
		// Clears what the agent kept from the previous test.
		FlurryAgent.reset();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	}

	@After
	public void stop()
	{
		m_controller.pause().stop().destroy();
	}

	@Test
	public void sessionLogsEventsWithTheirParametersAndInitialisesOnce()
	{
		Activity a = m_controller.get();
		NmgFlurry.StartSession(a, "key-1");
		assertTrue(FlurryAgent.isSessionActive());
		assertEquals("key-1", FlurryAgent.getApiKey());

		NmgFlurry.LogEvent("level_up", new String[] { "level", "mode" }, new String[] { "3", "hard" });
		NmgFlurry.LogEvent("opened", null, null);
		// Events appear in logging order; null names and values give an empty parameter map.
		assertEquals(List.of(Map.entry("level_up", Map.of("level", "3", "mode", "hard")), Map.entry("opened", Map.of())),
					 FlurryAgent.getLoggedEvents());

		NmgFlurry.EndSession(a);
		assertFalse(FlurryAgent.isSessionActive());

		// A later session starts without initialising again.
		NmgFlurry.StartSession(a, "key-2");
		assertTrue(FlurryAgent.isSessionActive());
		// Still the first key, because only the first StartSession initialises.
		assertEquals("key-1", FlurryAgent.getApiKey());
		NmgFlurry.EndSession(a);
	}

	@Test
	public void eventsBeforeTheFirstSessionAreSkipped()
	{
		NmgFlurry.LogEvent("early", new String[] { "level" }, new String[] { "1" });
		assertTrue(FlurryAgent.getLoggedEvents().isEmpty());
	}

	@Test
	public void fromTheEngineThreadTheSessionStartsAndEndsOnTheUiThread() throws Exception
	{
		Activity a = m_controller.get();
		Thread engine = new Thread(() -> NmgFlurry.StartSession(a, "key-1"));
		engine.start();
		// The 5 s bound keeps a stuck call from hanging the test.
		engine.join(5000);
		// The start was posted to the UI thread, so it has not run until the main looper is idled.
		assertFalse(FlurryAgent.isSessionActive());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FlurryAgent.isSessionActive());

		engine = new Thread(() -> NmgFlurry.EndSession(a));
		engine.start();
		engine.join(5000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FlurryAgent.isSessionActive());
	}
}
