package org.nordemex.NmgMarketingZade;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;

import java.util.ArrayList;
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
 * The shadow records the engine callbacks in call order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgZadeTest.ShadowNmgZade.class)
public class NmgZadeTest
{
	/** Records the engine callbacks. */
	@Implements(NmgZade.class)
	public static class ShadowNmgZade
	{
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void SetInitialised() { calls.add("SetInitialised"); }
		@Implementation protected static void InterstitialNew(String name) { calls.add("New " + name); }
		@Implementation protected static void InterstitialFinished(String name, int code) { calls.add("Finished " + name + " " + code); }
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private final NmgZade m_zade = new NmgZade();

	@Before
	public void start()
	{
		ShadowNmgZade.calls.clear();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		// Initialise alone starts nothing; SetInitialised only follows the server parameters.
		m_zade.Initialise(m_controller.get());
	}

	@After
	public void stop()
	{
		m_zade.Deinitialise();
		m_controller.pause().stop().destroy();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void startServer()
	{
		// Setting the server parameters is what reports SetInitialised.
		m_zade.SetServerParameters("app-id", "zid-1", "snid-1", "auth-token", 12);
	}

	/** Fetches a rewarded ad the server has, shows it and closes it. */
	private void watchRewarded(String slot, boolean mediaCompleted)
	{
		// Without an ad for the slot the fetch fails with 2, as "slot-none" shows.
		MeldelixAdsManager.putAd(slot);
		m_zade.FetchAdRewarded("reward", slot);
		idle();
		m_zade.DisplayAdRewarded("reward", slot);
		MeldelixAdsManager.closeShownAd(mediaCompleted);
		// Idling lets the credit for a completed view be processed.
		idle();
	}

	private static int credits(String slot)
	{
		int n = 0;
		// Counts every credit processed for the slot since the test began.
		for (IncentivizedCredit c : MeldelixAdsManager.getProcessedCredits()) if (c.getAdSlotName().equals(slot)) n++;
		return n;
	}

	@Test
	public void setsUpFetchesAndDisplaysAdsAndCreditsARewardedView()
	{
		// Set before the server parameters; the plugin becomes "adEngine-staging", otherwise it is
		// "adEngine".
		m_zade.SetStagingServer();
		startServer();
		m_zade.SetFacebookParameters("fb-1", "fb-token");
		assertEquals("adEngine-staging", AdEngineMethodCall.getPluginName());
		assertEquals("fb-1", MeldelixAdsManager.getFacebookId());
		assertEquals("fb-token", MeldelixAdsManager.getFacebookToken());

		MeldelixAdsManager.putAd("slot-i");
		m_zade.FetchAdInterstitial("inter", "slot-i");
		idle();
		m_zade.DisplayAdInterstitial("inter", "slot-i");
		// A click on the shown interstitial reports 5.
		MeldelixAdsManager.clickShownAd();
		watchRewarded("slot-r", true);

		// Display reports 7 for each ad. A completed rewarded view then reports 7 again and is
		// credited once.
		assertEquals(List.of("SetInitialised", "New inter", "Finished inter 7", "Finished inter 5",
							 "New reward", "Finished reward 7", "Finished reward 7"), ShadowNmgZade.calls);
		assertEquals(1, credits("slot-r"));
	}

	@Test
	public void prestitialAndUnwatchedRewardedEndWithSix()
	{
		startServer();
		MeldelixAdsManager.putAd("slot-p");
		m_zade.FetchAdPrestitial("pre", "slot-p");
		idle();
		m_zade.DisplayAdPrestitial("pre", "slot-p");
		MeldelixAdsManager.closeShownAd(false);
		watchRewarded("slot-u", false);

		// Closing a prestitial, or a rewarded ad whose media did not complete, reports 6. The
		// uncompleted view earns no credit.
		assertEquals(List.of("SetInitialised", "New pre", "Finished pre 7", "Finished pre 6",
							 "New reward", "Finished reward 7", "Finished reward 6"), ShadowNmgZade.calls);
		assertEquals(0, credits("slot-u"));
	}

	@Test
	public void notStartedNotLoadedAndFailedFetchesReportNothingOrTwo()
	{
		// Before the server parameters, nothing is fetched or shown.
		MeldelixAdsManager.putAd("slot-early");
		m_zade.FetchAdInterstitial("early", "slot-early");
		// Facebook parameters given before the server parameters are not applied.
		m_zade.SetFacebookParameters("fb-early", null);
		idle();
		assertNotEquals("fb-early", MeldelixAdsManager.getFacebookId());

		startServer();
		assertEquals("adEngine", AdEngineMethodCall.getPluginName());
		// A blank slot, or a rewarded slot with no ad, fails at once with 2. Displaying an
		// unfetched ad reports nothing.
		m_zade.FetchAdInterstitial("blank", "");
		m_zade.FetchAdRewarded("none", "slot-none");
		m_zade.DisplayAdInterstitial("unfetched", "slot-unfetched");
		// A second fetch while the first is cached sends nothing more.
		m_zade.FetchAdInterstitial("early", "slot-early");
		m_zade.FetchAdInterstitial("early", "slot-early");
		idle();

		assertEquals(List.of("SetInitialised", "Finished blank 2", "Finished none 2", "New early"), ShadowNmgZade.calls);

		// Torn down and set up again, the slot's cached ad is gone, so a fetch loads a new one.
		m_zade.Deinitialise();
		m_zade.Initialise(m_controller.get());
		MeldelixAdsManager.putAd("slot-early");
		m_zade.FetchAdInterstitial("early", "slot-early");
		idle();
		assertEquals(List.of("SetInitialised", "Finished blank 2", "Finished none 2", "New early", "SetInitialised", "New early"), ShadowNmgZade.calls);
	}

	@Test
	public void refusedCreditsAreRetriedUntilTheBudgetIsSpentAndEachCreditGetsAFullBudget()
	{
		startServer();
		// Two refusals: the third attempt succeeds. Three refusals: the fourth succeeds. Each
		// credit gets one attempt plus three retries.
		MeldelixAdsManager.refuseCredits(2);
		watchRewarded("slot-retry", true);
		assertEquals(1, credits("slot-retry"));
		// The slot's next credit gets its own three retries.
		MeldelixAdsManager.refuseCredits(3);
		watchRewarded("slot-retry", true);
		assertEquals(2, credits("slot-retry"));

		// Three retries after the first refusal, then it gives up; the slot's next credit is still retried.
		MeldelixAdsManager.refuseCredits(4);
		watchRewarded("slot-lost", true);
		assertEquals(0, credits("slot-lost"));
		// The next credit starts with a fresh budget; one refusal, then a retry succeeds.
		MeldelixAdsManager.refuseCredits(1);
		watchRewarded("slot-lost", true);
		assertEquals(1, credits("slot-lost"));
	}
}
