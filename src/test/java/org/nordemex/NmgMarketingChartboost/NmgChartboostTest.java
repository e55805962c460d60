package org.nordemex.NmgMarketingChartboost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.chartboost.sdk.Chartboost;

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
@Config(shadows = NmgChartboostTest.ShadowNmgChartboost.class)
public class NmgChartboostTest
{
	/** Records the engine callbacks. */
	@Implements(NmgChartboost.class)
	public static class ShadowNmgChartboost
	{
		/**
		 * Static and shared by both tests, so it is cleared before each one.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void InterstitialNew(String location) { calls.add("new " + location); }
		@Implementation protected static void InterstitialDismiss(String location) { calls.add("dismiss " + location); }
		@Implementation protected static void InterstitialFinished(String location, int result) { calls.add("finished " + location + " " + result); }
	}

	private static List<String> calls() { return ShadowNmgChartboost.calls; }

	/**
	 * Caching answers on the main thread, so the tests idle after CacheInterstitial.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	@Before
	public void clear()
	{
		calls().clear();
	}

	@Test
	public void interstitialCachesShowsAndReportsClickAndBackClose()
	{
		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		NmgChartboost chartboost = new NmgChartboost();
		chartboost.Initialise(c.get(), "app", "signature");
		Chartboost.setAd("menu", true);

		chartboost.CacheInterstitial("menu");
		idle();
		chartboost.ShowInterstitial("menu");
		Chartboost.clickInterstitial();
		chartboost.ShowInterstitial("menu");
		c.get().onBackPressed();
		// A click finishes with 5 and a back-button close with 6. Only the cache reports "new".
		assertEquals(List.of("new menu", "finished menu 5", "finished menu 6"), calls());

		chartboost.Deinitialise();
		c.pause().stop().destroy();
	}

	@Test
	public void failsWithoutAdOrStartedActivityAndStopsAtDestroy()
	{
		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		NmgChartboost chartboost = new NmgChartboost();
		chartboost.Initialise(c.get(), "app", "signature");
		Chartboost.setAd("shop", true);

		// "none" has no ad, so caching it finishes with 2.
		chartboost.CacheInterstitial("none");
		idle();
		c.pause().stop();
		// Shown while the activity is stopped, the interstitial finishes with 2.
		chartboost.ShowInterstitial("shop");
		c.restart().resume();
		chartboost.ShowInterstitial("shop");
		c.get().onBackPressed();
		assertEquals(List.of("finished none 2", "finished shop 2", "finished shop 6"), calls());

		// The destroy event tears the SDK down, so nothing is asked of it after.
		c.pause().stop().destroy();
		chartboost.CacheInterstitial("shop");
		idle();
		// Still 3, because nothing reaches the SDK after destroy.
		assertEquals(3, calls().size());
		chartboost.Deinitialise();
	}
}
