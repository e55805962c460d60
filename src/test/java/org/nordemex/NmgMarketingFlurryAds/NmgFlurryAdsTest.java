package org.nordemex.NmgMarketingFlurryAds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.flurry.android.ads.FlurryAdInterstitial;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
@Config(shadows = NmgFlurryAdsTest.ShadowNmgFlurryAds.class)
public class NmgFlurryAdsTest
{
	/** Records the engine callbacks. */
	@Implements(NmgFlurryAds.class)
	public static class ShadowNmgFlurryAds
	{
		/**
		 * Static and shared by both tests, so it is cleared before each one.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void SetInitialised() { calls.add("init"); }
		@Implementation protected static void InterstitialNew(String id) { calls.add("new " + id); }
		@Implementation protected static void InterstitialFinished(String id, int result) { calls.add("finished " + id + " " + result); }
	}

	private static List<String> calls() { return ShadowNmgFlurryAds.calls; }

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private NmgFlurryAds m_flurryAds;

	@Before
	public void start()
	{
		calls().clear();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_flurryAds = new NmgFlurryAds();
		// Initialise reports "init" at once, so it is the first recorded call in every test.
		m_flurryAds.Initialise(m_controller.get());
	}

	private void finish()
	{
		m_flurryAds.Deinitialise();
		m_controller.pause().stop().destroy();
	}

	@Test
	public void adFetchesWithCookiesAndDisplaysUntilClosed()
	{
		// Keys and values are parallel arrays, paired by index.
		m_flurryAds.SetUserCookies(new String[] { "level" }, new String[] { "7" });
		FlurryAdInterstitial.setAd("menu", false);

		m_flurryAds.FetchAd("menu");
		// The ad is not ready until its fetch answers on the main looper.
		assertFalse(m_flurryAds.IsAdReady("menu"));
		idle();
		assertTrue(m_flurryAds.IsAdReady("menu"));
		m_flurryAds.DisplayAd("menu");
		assertEquals(Map.of("level", "7"), FlurryAdInterstitial.getDisplayed().getUserCookies());
		FlurryAdInterstitial.closeDisplayed();
		assertEquals(List.of("init", "new menu", "finished menu 6"), calls());

		m_flurryAds.Deinitialise();
		// Deinitialise drops the fetched ads.
		assertFalse(m_flurryAds.IsAdReady("menu"));
		finish();
	}

	@Test
	public void watchedVideoAndClickAndFailuresMapToTheirCodes()
	{
		FlurryAdInterstitial.setAd("video", true);
		FlurryAdInterstitial.setAd("banner", false);
		m_flurryAds.FetchAd("video");
		m_flurryAds.FetchAd("banner");
		m_flurryAds.FetchAd("none");
		idle();
		m_flurryAds.DisplayAd("video");
		FlurryAdInterstitial.closeDisplayed();
		m_flurryAds.DisplayAd("banner");
		FlurryAdInterstitial.clickDisplayed();
		FlurryAdInterstitial.closeDisplayed();
		// Displayed before its fetch answers: the ad fails and is dropped.
		m_flurryAds.FetchAd("banner");
		m_flurryAds.DisplayAd("banner");
		idle();
		assertFalse(m_flurryAds.IsAdReady("banner"));
		m_flurryAds.DisplayAd("none");

		// "none" fails during the idle, so its 2 comes before any display. A closed video reports
		// 7, a clicked ad 5, and the banner displayed before its fetch answered reports 2.
		assertEquals(List.of("init", "new video", "new banner", "finished none 2", "finished video 7", "finished banner 5", "finished banner 2"), calls());
		finish();
	}
}
