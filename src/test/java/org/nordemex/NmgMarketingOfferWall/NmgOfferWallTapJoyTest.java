package org.nordemex.NmgMarketingOfferWall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.tapjoy.TapjoyConnect;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.nordemex.NmgSystem.NmgPopupView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shadow records the engine callbacks in call order, so a test can compare the whole sequence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgOfferWallTapJoyTest.ShadowNmgOfferWallTapJoy.class)
public class NmgOfferWallTapJoyTest
{
	/** Records the engine callbacks. */
	@Implements(NmgOfferWallTapJoy.class)
	public static class ShadowNmgOfferWallTapJoy
	{
		/**
		 * Static, so start() clears it before each test.
		 */
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void SetInitialised() { calls.add("SetInitialised"); }
		@Implementation protected static void ViewClosedCallback(int offerId) { calls.add("Closed " + offerId); }
	}

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private final NmgOfferWallTapJoy m_wall = new NmgOfferWallTapJoy();

	@Before
	public void start()
	{
		ShadowNmgOfferWallTapJoy.calls.clear();
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	}

	@After
	public void stop()
	{
		// This runs even after a test has already deinitialised or never connected, so
		// Deinitialise must accept both cases.
		m_wall.Deinitialise(m_controller.get());
		// Hides the failure popup so the dialog does not outlive the activity being destroyed.
		NmgPopupView.HidePopupView(m_controller.get());
		m_controller.pause().stop().destroy();
	}

	private static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void offerWallOpensForTheUserAndReportsItsClose()
	{
		m_wall.Initialise(m_controller.get(), "app-id", "secret-key");
		// Idling lets the connection finish, so SetInitialised is recorded before the offers are
		// shown.
		idle();
		m_wall.SetUserID("player-1");
		m_wall.ShowOffers(7);
		idle();

		TapjoyConnect connect = TapjoyConnect.getTapjoyConnectInstance();
		assertTrue(connect.isOffersOpen());
		assertEquals("player-1", connect.getUserID());
		// Closing reports the offer id given to ShowOffers, 7 here.
		connect.closeOffers();
		assertEquals(List.of("SetInitialised", "Closed 7"), ShadowNmgOfferWallTapJoy.calls);

		// The SDK pauses and resumes with the activity.
		m_controller.pause();
		assertTrue(connect.isPaused());
		m_controller.resume();
		assertFalse(connect.isPaused());

		// Torn down, it no longer follows the activity.
		m_wall.Deinitialise(m_controller.get());
		// Resumed again so the teardown in stop() starts from a resumed activity.
		m_controller.pause();
		assertFalse(connect.isPaused());
		m_controller.resume();
	}

	@Test
	public void offersFailureShowsThePopup()
	{
		// No secret key: the connection fails, so the engine is not told it is initialised.
		m_wall.Initialise(m_controller.get(), "app-id", "");
		idle();
		m_wall.ShowOffers(3);
		idle();

		// Empty: neither SetInitialised nor a close was reported.
		assertEquals(List.of(), ShadowNmgOfferWallTapJoy.calls);
		assertFalse(TapjoyConnect.getTapjoyConnectInstance().isOffersOpen());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("TapJoy", shadowOf(dialog).getTitle().toString());
		assertEquals("Not connected to Tapjoy.", shadowOf(dialog).getMessage().toString());
	}
}
