package org.nordemex.NmgMarketingPlayhaven;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenView.DismissType;
import com.playhaven.android.view.Windowed;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The shadow records each static engine callback as a string, in call order.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgPlayhavenTest.ShadowNmgPlayhaven.class)
public class NmgPlayhavenTest
{
	/** Records the engine callbacks. */
	@Implements(NmgPlayhaven.class)
	public static class ShadowNmgPlayhaven
	{
		static final List<String> calls = new ArrayList<>();

		@Implementation protected static void SetInitialised() { calls.add("init"); }
		@Implementation protected static void InterstitialNew(String id) { calls.add("new " + id); }
		@Implementation protected static void InterstitialFinished(String id, int result) { calls.add("finished " + id + " " + result); }
		@Implementation protected static void InterstitialDismiss(String id) { calls.add("dismiss " + id); }
	}

	private static List<String> calls() { return ShadowNmgPlayhaven.calls; }

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private ActivityController<NmgAppStartUpActivity> m_controller;
	private NmgPlayhaven m_playhaven;

	@Before
	public void start()
	{
		calls().clear();
		// The flag sets which view a placement uses: "full" opens the FullScreen activity and
		// "window" opens a Windowed dialog.
		PlayHaven.putContent("full", true);
		PlayHaven.putContent("window", false);
		m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		m_playhaven = new NmgPlayhaven();
	}

	private void finish()
	{
		m_playhaven.Deinitialise();
		m_controller.pause().stop().destroy();
	}

	/** Shows a full-screen placement, lets the user (or the content) end it, and hands its result back. */
	private FullScreen showFullScreen(String tag)
	{
		// A full-screen placement is started for a result; the test pins the request code it must
		// use.
		m_playhaven.ShowInterstitial(tag);
		ShadowActivity host = shadowOf((Activity) m_controller.get());
		ShadowActivity.IntentForResult started = host.getNextStartedActivityForResult();
		assertEquals(44546, started.requestCode);
		// Robolectric only records started activities, so the FullScreen is built from the
		// captured intent.
		return Robolectric.buildActivity(FullScreen.class, started.intent).setup().get();
	}

	private void returnResult(FullScreen fullScreen)
	{
		// The view must have finished itself before its result is passed back.
		assertTrue(fullScreen.isFinishing());
		ShadowActivity shadow = shadowOf(fullScreen);
		// Hands the result to the host the way the system would, which produces the finished or
		// dismiss callback.
		shadowOf((Activity) m_controller.get()).receiveResult(fullScreen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
	}

	private void loadBoth()
	{
		m_playhaven.Initialise(m_controller.get(), "token", "secret");
		m_playhaven.ContentRequest("full");
		m_playhaven.ContentRequest("window");
		idle();
	}

	@Test
	public void initialisesLoadsAndShowsFullScreenAndWindowedContent()
	{
		loadBoth();
		FullScreen fullScreen = showFullScreen("full");
		fullScreen.getPlayHavenView().dismissView(DismissType.NoThanks);
		returnResult(fullScreen);
		m_playhaven.ShowInterstitial("window");
		Windowed windowed = (Windowed) ShadowDialog.getLatestDialog();
		assertTrue(windowed.isShowing());
		windowed.getPlayHavenView().dismissView(DismissType.Purchase);
		assertFalse(windowed.isShowing());

		// NoThanks finishes with 6 and Purchase with 5.
		assertEquals(List.of("init", "new full", "new window", "finished full 6", "finished window 5"), calls());
		finish();
	}

	@Test
	public void eachDismissTypeMapsToItsResult()
	{
		loadBoth();
		// Cleared so that only the dismiss results are compared.
		calls().clear();
		for (DismissType type : DismissType.values())
		{
			m_playhaven.ShowInterstitial("window");
			((Windowed) ShadowDialog.getLatestDialog()).getPlayHavenView().dismissView(type);
		}
		FullScreen fullScreen = showFullScreen("full");
		fullScreen.onBackPressed();
		returnResult(fullScreen);

		// One entry per DismissType, in declaration order. The last type reports a dismiss rather
		// than a result, and so does backing out of the full screen.
		assertEquals(List.of("finished window 6", "finished window 6", "finished window 2", "finished window 5", "finished window 5",
							 "finished window 5", "finished window 5", "dismiss window", "dismiss full"), calls());
		finish();
	}

	@Test
	public void fullScreenClosedWithNoRewardListIsStillReported()
	{
		loadBoth();
		FullScreen fullScreen = showFullScreen("full");
		fullScreen.getPlayHavenView().dismissView(DismissType.NoThanks);
		// An empty Bundle under "data" means no reward list; the close is still reported as 6.
		shadowOf(fullScreen).getResultIntent().putExtra("data", new Bundle());
		returnResult(fullScreen);

		assertEquals(List.of("init", "new full", "new window", "finished full 6"), calls());
		finish();
	}

	@Test
	public void missingContentAndRefusedOpenFailAndPauseClosesTheWindow()
	{
		// With empty credentials no "init" is reported, but content requests still run.
		m_playhaven.Initialise(m_controller.get(), "", "");
		m_playhaven.ContentRequest("none");
		m_playhaven.ContentRequest("full");
		m_playhaven.ContentRequest("window");
		idle();
		m_playhaven.ShowInterstitial("none");
		// Content that never loaded starts nothing; its failure, 2, was already reported when it
		// was requested.
		assertNull(shadowOf((Activity) m_controller.get()).getNextStartedActivityForResult());

		// Content gone by the time it shows: the full-screen view fails.
		PlayHaven.removeContent("full");
		// The content was loaded and then removed, so the full-screen view fails with 2.
		returnResult(showFullScreen("full"));

		m_playhaven.ShowInterstitial("window");
		Windowed windowed = (Windowed) ShadowDialog.getLatestDialog();
		// Pausing the host closes an open window without reporting anything.
		m_controller.pause();
		assertFalse(windowed.isShowing());

		assertEquals(List.of("finished none 2", "new full", "new window", "finished full 2"), calls());
		finish();
	}
}
