package org.nordemex.NmgAnalyticsAdjust;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustFactory;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The real Adjust SDK runs here; its servers can't be reached, so what it was handed is read from
 * its own log (tag "Adjust"), which it writes from its own threads.
 */
@RunWith(RobolectricTestRunner.class)
public class NmgAdjustTest
{
	// The SDK takes any 12-character app token and 6-character event token; these are no account.
	private static final String APP_TOKEN = "testapptoken";

	private ActivityController<NmgAppStartUpActivity> m_controller;

	@Before
	public void startLauncher() throws Exception
	{
		// Nothing clears these two settings: each test starts with them as a new process has them.
		for (String name : new String[] { "s_sandboxEnvironment", "s_debugLogLevel" })
		{
			// Both fields must be static booleans, or setBoolean throws.
			Field f = NmgAdjust.class.getDeclaredField(name);
			f.setAccessible(true);
			f.setBoolean(null, false);
		}
		// A device grants it at install, as the manifest asks for it.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	}

	@After
	public void stop()
	{
		// The idle runs what Deinitialise posted to the main looper before the activity is torn
		// down.
		NmgAdjust.Deinitialise();
		shadowOf(Looper.getMainLooper()).idle();
		m_controller.pause().stop().destroy();
		// The SDK keeps one instance and one logger per process.
		Adjust.getDefaultInstance().teardown(true);
		AdjustFactory.setLogger(null);
	}

	/**
	 * The debug level makes the SDK log the packages that awaitLog reads. Both settings take
	 * effect only if set before Initialise, as the production test shows.
	 */
	private void initialiseForTesting()
	{
		NmgAdjust.SetDebugLogLevel();
		NmgAdjust.SetSandboxEnvironment();
		NmgAdjust.Initialise(m_controller.get(), APP_TOKEN);
		assertTrue(Adjust.isEnabled());
	}

	/**
	 * Counts only what is logged so far and never waits, so call it after an awaitLog that fixes
	 * the order.
	 */
	private static int countLog(String a_text)
	{
		int n = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust"))
		{
			if (item.msg.contains(a_text)) ++n;
		}
		return n;
	}

	/** The first line of the SDK's log holding a_text, waited for. */
	private static String awaitLog(String a_text) throws InterruptedException
	{
		// 1000 tries 10 ms apart, about 10 seconds, before the test fails.
		for (int i = 0; i < 1000; ++i)
		{
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust"))
			{
				if (item.msg.contains(a_text)) return item.msg;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("The SDK never logged " + a_text);
	}

	/** The parameters of a package as the SDK logs it: one tab-indented "name value" line each. */
	private static Map<String, String> parameters(String a_package)
	{
		Map<String, String> out = new HashMap<>();
		for (String line : a_package.split("\n"))
		{
			// Lines that aren't indented, such as "Path:", are headers and are skipped.
			if (line.startsWith("\t"))
			{
				// The limit of 2 keeps spaces inside a value. "\tevent_token   abc123" gives
				// event_token → abc123; a name with no value throws.
				String[] kv = line.trim().split("\\s+", 2);
				out.put(kv[0], kv[1]);
			}
		}
		return out;
	}

	@Test
	public void trackEventHandsTheBuiltEventToTheSdk() throws Exception
	{
		initialiseForTesting();

		NmgAdjust.CreateEvent("abc123");
		NmgAdjust.AddCallbackParameter("level", "3");
		NmgAdjust.AddPartnerParameter("shop", "gems");
		NmgAdjust.SetRevenue(0.99, "EUR");
		NmgAdjust.TrackEvent();

		// The spacing must match the SDK's log line exactly.
		Map<String, String> p = parameters(awaitLog("Path:      /event"));
		assertEquals("abc123", p.get("event_token"));
		assertEquals("{\"level\":\"3\"}", p.get("callback_params"));
		assertEquals("{\"shop\":\"gems\"}", p.get("partner_params"));
		// Revenue comes back as the text of a double, so it is compared with a tolerance.
		assertEquals(0.99, Double.parseDouble(p.get("revenue")), 1e-9);
		assertEquals("EUR", p.get("currency"));
		assertEquals("sandbox", p.get("environment"));
		assertEquals(APP_TOKEN, p.get("app_token"));
	}

	@Test
	public void aReleaseBuildTracksInProductionUnlessSandboxIsSetFirst()
	{
		// Both settings are false from setup, as in a release build.
		NmgAdjust.Initialise(m_controller.get(), APP_TOKEN);

		assertTrue(Adjust.isEnabled());
		assertEquals(1, countLog("PRODUCTION: Adjust is running in Production mode"));
		assertEquals(0, countLog("SANDBOX"));
	}

	@Test
	public void openUrlPassesTheDeepLinkOn() throws Exception
	{
		initialiseForTesting();

		NmgAdjust.OpenUrl("nmgapp://open?level=3");

		Map<String, String> p = parameters(awaitLog("Path:      /sdk_click"));
		assertEquals("nmgapp://open?level=3", p.get("deeplink"));
		assertEquals("deeplink", p.get("source"));
	}

	@Test
	public void resumeAndPauseReachTheSdkUntilDeinitialise() throws Exception
	{
		initialiseForTesting();

		// Pause and resume come through the activity, not through calls on NmgAdjust.
		m_controller.pause();
		awaitLog("Subsession end");
		m_controller.resume();
		awaitLog("Subsession start");
		// The session it starts is in place once its state is written.
		awaitLog("Wrote Activity state");

		NmgAdjust.Deinitialise();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(Adjust.isEnabled());

		m_controller.pause().resume();
		// The SDK handles calls in order on one thread: once the URL is logged, a pause or resume
		// that reached it would have been logged before.
		NmgAdjust.OpenUrl("nmgapp://after");
		awaitLog("Url to parse (nmgapp://after)");
		// 1 each: only the pause and resume from before Deinitialise reached the SDK.
		assertEquals(1, countLog("Subsession end"));
		assertEquals(1, countLog("Subsession start"));
	}
}
