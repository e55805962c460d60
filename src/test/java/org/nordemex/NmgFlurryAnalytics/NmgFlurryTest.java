package org.nordemex.NmgFlurryAnalytics;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.FlurryAgent;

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
	public void startLauncher()
	{
		// Clears the agent's static session and logged events before each test.
		FlurryAgent.reset();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	}

	@After
	public void stop()
	{
		m_controller.pause().stop().destroy();
	}

	@Test
	public void sessionStartsWithItsKeyLogsEventsAndEnds() throws Exception
	{
		Activity a = m_controller.get();
		// Called from the engine's thread: start and end run on the UI thread.
		Thread engine = new Thread(() -> NmgFlurry.StartSession(a, "key-1"));
		engine.start();
		engine.join(5000);
		// StartSession posts to the main looper, so the session only starts when it is idled.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(FlurryAgent.isSessionActive());
		assertEquals("key-1", FlurryAgent.getApiKey());

		NmgFlurry.LogEvent("level_up", new String[] { "level", "mode" }, new String[] { "3", "hard" });
		// Null keys and values log the event with an empty parameter map.
		NmgFlurry.LogEvent("opened", null, null);
		assertEquals(List.of(Map.entry("level_up", Map.of("level", "3", "mode", "hard")), Map.entry("opened", Map.of())),
					 FlurryAgent.getLoggedEvents());

		engine = new Thread(() -> NmgFlurry.EndSession(a));
		engine.start();
		engine.join(5000);
		// The end is posted, not run, so the session is still active until the looper idles.
		assertTrue(FlurryAgent.isSessionActive());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(FlurryAgent.isSessionActive());
	}
}
