package org.nordemex.NmgAppStartUp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgAndroidNativeActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgAppStartUpActivityTest.ShadowEngineResult.class)
public class NmgAppStartUpActivityTest
{
	/** Records the result and request codes the engine gets, in its own order. */
	@Implements(NmgAppStartUpActivity.class)
	public static class ShadowEngineResult extends org.robolectric.shadows.ShadowActivity
	{
		/**
		 * Static because the shadow instance isn't reachable from the test; cleared before each
		 * test.
		 */
		static final List<Integer> codes = new ArrayList<>();

		/**
		 * Result code first, then request code, as the engine receives them.
		 */
		@Implementation
		protected void onNativeActivityResult(int resultCode, int requestCode, Intent data) { codes.add(resultCode); codes.add(requestCode); }
	}

	/** Records the events it gets and answers a fixed value. */
	static class Recorder implements NmgActivityEventsReceiver
	{
		final List<Integer> events = new ArrayList<>();
		final boolean consume;
		Bundle extras;

		Recorder(boolean consume) { this.consume = consume; }

		@Override
		public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle extras)
		{
			events.add(eventType);
			this.extras = extras;
			return consume;
		}
	}

	/**
	 * The broadcast keeps registrations across activities, so each one is removed after the test.
	 */
	private final List<Recorder> m_registered = new ArrayList<>();

	private Recorder register(int mask, boolean consume)
	{
		Recorder r = new Recorder(consume);
		NmgActivityEventsBroadcast.RegisterEventsListener(r, mask);
		m_registered.add(r);
		return r;
	}

	@Before
	public void clearCodes()
	{
		ShadowEngineResult.codes.clear();
	}

	@After
	public void unregister()
	{
		for (Recorder r : m_registered) NmgActivityEventsBroadcast.UnregisterEventsListener(r);
	}

	private static List<String> fmodLog()
	{
		List<String> out = new ArrayList<>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("FMODAudioDevice")) out.add(i.msg);
		return out;
	}

	@Test
	public void startUpActivityRunsItsLifecycleThroughTheReceivers()
	{
		// Receives every event triggered here and consumes none, so the others still get them.
		Recorder all = register(0x3FF, false);

		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		// setup has to leave the start-up view as the first child of the content view.
		assertTrue(((android.view.ViewGroup)c.get().findViewById(android.R.id.content)).getChildAt(0) instanceof NmgAppStartUpActivityView);

		c.newIntent(new Intent("x"));
		c.get().onBackPressed();
		c.saveInstanceState(new Bundle());
		c.pause().stop().destroy();

		// The events arrive in lifecycle order. New intent and back press reach receivers as well,
		// since none consumes them.
		assertEquals(List.of(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME,
							 NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_NEW_INTENT, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_BACK_PRESSED,
							 NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE,
							 NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY), all.events);
		// The sound device starts and stops with the activity, through the runtime.
		assertEquals(List.of("start", "stop"), fmodLog());
	}

	@Test
	public void runtimeStopsGettingEventsAfterDestroy()
	{
		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		c.pause().stop().destroy();
		// A second activity's start reaches only its own registration: the first one is gone.
		Robolectric.buildActivity(NmgAppStartUpActivity.class).create().start().stop().destroy();
		// If the first activity were still registered, the second start would log "start" twice.
		assertEquals(List.of("start", "stop", "start", "stop"), fmodLog());
	}

	@Test
	public void nativeActivityForwardsItsLifecycle()
	{
		Recorder all = register(0x3FF, false);

		ActivityController<NmgAndroidNativeActivity> c = Robolectric.buildActivity(NmgAndroidNativeActivity.class).setup();
		// 0 is PackageManager.PERMISSION_GRANTED.
		c.get().onRequestPermissionsResult(7, new String[] { "p" }, new int[] { 0 });
		c.pause().stop().destroy();

		assertEquals(List.of(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME,
							 NmgActivityEventsBroadcast.EVENT_ON_REQUEST_PERMISSION_RESULT, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE,
							 NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY), all.events);
	}

	@Test
	public void masksFilterAndConsumingEventsStopAtTheFirstTrue()
	{
		// Returns true, but resume can't be consumed. The later receivers aren't registered for
		// it.
		Recorder resumeOnly = register(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME, true);
		Recorder consumer = register(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE, true);
		Recorder after = register(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE, false);

		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		// True because consumer returns true for the result.
		assertTrue(NmgActivityEventsBroadcast.onActivityResult(c.get(), 1, Activity.RESULT_OK, null));
		c.pause();

		assertEquals(List.of(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME), resumeOnly.events);
		// The result stops at the first receiver that returns true; pause cannot be consumed.
		assertEquals(List.of(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE), consumer.events);
		assertEquals(List.of(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE), after.events);

		NmgActivityEventsBroadcast.UnregisterEventsListener(consumer);
		// False now: the only receiver left returns false.
		assertFalse(NmgActivityEventsBroadcast.onActivityResult(c.get(), 1, Activity.RESULT_OK, null));
		// after gets the result only once consumer is gone, appended after its pause.
		assertEquals(List.of(NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT), after.events);

		// A result Android delivers to the activity reaches the receivers and the engine with both codes in place.
		c.get().startActivityForResult(new Intent("pick"), 7);
		// Delivered as the answer to the request made with code 7 just above.
		shadowOf(c.get()).receiveResult(new Intent("pick"), Activity.RESULT_OK, null);
		assertEquals(7, after.extras.getInt("requestCode"));
		assertEquals(Activity.RESULT_OK, after.extras.getInt("resultCode"));
		// The engine gets result code, then request code, both from Android's delivery.
		assertEquals(List.of(Activity.RESULT_OK, 7), ShadowEngineResult.codes);
		c.stop().destroy();
	}
}
