package org.nordemex.NmgMarketingTapjoy;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.tapjoy.Tapjoy;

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
@Config(shadows = NmgTapjoyTest.ShadowNmgTapjoy.class)
public class NmgTapjoyTest
{
	/** Records the engine callbacks. */
	@Implements(NmgTapjoy.class)
	public static class ShadowNmgTapjoy
	{
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void SetInitialised() { calls.add("SetInitialised"); }
		@Implementation protected static void InterstitialNew(String location) { calls.add("New " + location); }
		@Implementation protected static void InterstitialFinished(String location, int reason) { calls.add("Finished " + location + " " + reason); }
		@Implementation protected static void EarnedCurrency(String name, int amount) { calls.add("Earned " + name + " " + amount); }
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private final NmgTapjoy m_tapjoy = new NmgTapjoy();

	@Before
	public void start()
	{
		ShadowNmgTapjoy.calls.clear();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	}

	@After
	public void stop()
	{
		// Runs even after a test has deinitialised and reinitialised.
		m_tapjoy.Deinitialise();
		m_controller.pause().stop().destroy();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void placementContentIsRequestedShownAndDismissedAndCurrencyReported()
	{
		m_tapjoy.Initialise(m_controller.get(), "sdk-key");
		// Idling lets the connection finish, so SetInitialised comes first in the list.
		idle();
		m_tapjoy.SetUserID("player-1");
		// The placement needs content before RequestContent can report it as New.
		Tapjoy.putContent("shop");
		m_tapjoy.RequestContent("shop");
		idle();
		m_tapjoy.ShowContent("shop");
		// Closing reports Finished with 6; earned currency is reported with its name and amount.
		Tapjoy.closeContent();
		Tapjoy.earnCurrency("player-1", "gems", 5);

		assertEquals(List.of("SetInitialised", "New shop", "Finished shop 6", "Earned gems 5"), ShadowNmgTapjoy.calls);

		// The SDK's session follows the activity's stop and start.
		m_controller.pause().stop();
		// Stopping the activity ends the SDK session. Restarting it rebinds the session to the
		// same activity.
		assertNull(Tapjoy.getActivity());
		m_controller.restart().resume();
		assertSame(m_controller.get(), Tapjoy.getActivity());
	}

	@Test
	public void emptyAndFailedRequestsFinishWithTwoAndShowNothing()
	{
		// No key: the connection fails, so the engine is not told it is initialised and requests fail.
		m_tapjoy.Initialise(m_controller.get(), "");
		idle();
		m_tapjoy.RequestContent("offline");
		idle();
		// Showing a failed request adds nothing: the only entry is the request's 2.
		m_tapjoy.ShowContent("offline");
		assertEquals(List.of("Finished offline 2"), ShadowNmgTapjoy.calls);

		// Connected, but the placement has no content: finished with 2, and showing it does nothing.
		m_tapjoy.Deinitialise();
		m_tapjoy.Initialise(m_controller.get(), "sdk-key");
		idle();
		m_tapjoy.RequestContent("empty");
		idle();
		m_tapjoy.ShowContent("empty");
		// A placement that was never requested shows nothing. The closeContent below adds no
		// entry, which shows nothing was open.
		m_tapjoy.ShowContent("never-requested");
		Tapjoy.closeContent();
		assertEquals(List.of("Finished offline 2", "SetInitialised", "Finished empty 2"), ShadowNmgTapjoy.calls);
	}
}
