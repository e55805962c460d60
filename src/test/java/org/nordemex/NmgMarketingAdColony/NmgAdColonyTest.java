package org.nordemex.NmgMarketingAdColony;

import static org.junit.Assert.*;

import com.jirbo.adcolony.AdColony;

import java.util.ArrayList;
import java.util.List;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgAdColonyTest.ShadowNmgAdColony.class)
public class NmgAdColonyTest
{
	/** Records the engine callbacks. */
	@Implements(NmgAdColony.class)
	public static class ShadowNmgAdColony
	{
		/**
		 * Static and shared by both tests, so it is cleared before each one.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void InterstitialDidShow(String zoneId) { calls.add("show " + zoneId); }
		@Implementation protected static void InterstitialDidHide(String zoneId) { calls.add("hide " + zoneId); }
		@Implementation protected static void InterstitialDidCache(String zoneId) { calls.add("cache " + zoneId); }
		@Implementation protected static void InterstitialDidFail(String zoneId) { calls.add("fail " + zoneId); }
		@Implementation protected static void InterstitialWasWatched(String zoneId) { calls.add("watched " + zoneId); }
		@Implementation protected static void SetInitialised() { calls.add("init"); }
	}

	private static List<String> calls() { return ShadowNmgAdColony.calls; }

	@Before
	public void clear()
	{
		calls().clear();
	}

	@Test
	public void videoAdCachesShowsAndIsWatchedWhilePauseAndResumeFollowTheActivity()
	{
		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		NmgAdColony adColony = new NmgAdColony();
		// Only the zones passed here are known to the wrapper.
		adColony.Initialise(c.get(), "app", new String[] { "video" });
		// The store named to AdColony comes from the marketplace provider (Google Play here).
		assertEquals("version:1.0,store:google", AdColony.getOptions());

		AdColony.setAdAvailable("video", true);
		adColony.ShowAd("video");
		// All four callbacks arrive during Initialise and ShowAd, without idling the main looper.
		assertEquals(List.of("init", "cache video", "show video", "watched video"), calls());

		c.pause();
		assertTrue(AdColony.isPaused());
		c.resume();
		assertFalse(AdColony.isPaused());

		// After Deinitialise the wrapper no longer follows the activity: a pause neither pauses
		// AdColony nor adds callbacks.
		adColony.Deinitialise();
		AdColony.setAdAvailable("video", false);
		c.pause();
		assertEquals(4, calls().size());
		assertFalse(AdColony.isPaused());
		c.stop().destroy();
	}

	@Test
	public void v4vcZonePlaysItsOwnAdAndAnUnavailableZoneFailsAndHides()
	{
		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		NmgAdColony adColony = new NmgAdColony();
		AdColony.setV4VCZone("rewarded", "coins", 5);
		adColony.Initialise(c.get(), "app", new String[] { "rewarded", "empty" });
		calls().clear();

		AdColony.setAdAvailable("rewarded", true);
		adColony.ShowAd("rewarded");
		AdColony.setAdAvailable("empty", false);
		adColony.ShowAd("empty");
		// The V4VC zone reports the same sequence as a video zone. The unavailable zone fails and
		// then hides.
		assertEquals(List.of("cache rewarded", "show rewarded", "watched rewarded", "fail empty", "hide empty"), calls());

		adColony.Deinitialise();
		c.pause().stop().destroy();
	}
}
