/*
 * Wraps the Adjust SDK in static calls that native code reaches once the static block has
 * registered the class. Initialise runs on the UI thread. It builds an AdjustConfig whose
 * environment and log level come from the flags set earlier by SetSandboxEnvironment and
 * SetDebugLogLevel, starts the SDK, and subscribes to activity resume and pause so that Adjust
 * sessions follow the host activity. Events are built one at a time in the shared m_event:
 * CreateEvent first, then any AddCallbackParameter, AddPartnerParameter or SetRevenue calls, then
 * TrackEvent, which sends the event and clears it. Deinitialise disables the SDK and drops the
 * pending event and the host activity.
 */
package org.nordemex.NmgAnalyticsAdjust;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgAdjust
{
	private static final String TAG = "NmgAdjust";

	/**
	 * Set only on the UI thread at the end of a successful Initialise, and cleared by the runnable
	 * that Deinitialise posts. While it is true, Initialise returns early and the two setup flags
	 * can no longer change.
	 */
	private static boolean s_initialised = false;

	/**
	 * Read only by Initialise. With RELEASE true, setting it switches the config from production
	 * to sandbox.
	 */
	private static boolean s_sandboxEnvironment = false;

	/**
	 * When set before Initialise, logging is VERBOSE whatever the value of DEBUG.
	 */
	private static boolean s_debugLogLevel = false;

	/**
	 * Holds the activity last passed to Initialise. Deinitialise uses it to reach the UI thread
	 * and then clears it.
	 */
	private static Activity m_hostActivity = null;

	/**
	 * The single event under construction. Null means no event is pending, and every builder
	 * method then does nothing.
	 */
	private static AdjustEvent m_event = null;

	/**
	 * A single shared receiver, so the same object is registered in Initialise and unregistered in
	 * Deinitialise.
	 */
	private static NmgActivityEventsReceiver s_eventsReceiver =
		new NmgActivityEventsReceiver()
	{
		public boolean handleActivityEvents
		(int a_event, Activity a_activity, Intent a_intent, Bundle a_bundle)
		{
			return NmgAdjust.handleActivityEvents(a_event, a_activity, a_intent, a_bundle);
		}
	};

	//--------------------------------------------------------------------------
	public static void AddCallbackParameter
	(String a_key, String a_value)
	{
		// With no pending event the parameter is dropped without a warning, so CreateEvent must
		// come first.
		if (null != m_event)
		{
			NmgDebug.d(TAG, "AddCallbackParameter with key \"" + a_key + "\" and value \"" + a_value + "\"");
			try
			{
				m_event.addCallbackParameter(a_key, a_value);
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to add a callback parameter for an event.", lException);
			}
		}
	}

	//--------------------------------------------------------------------------
	public static void AddPartnerParameter
	(String a_key, String a_value)
	{
		if (null != m_event)
		{
			NmgDebug.d(TAG, "AddPartnerParameter with key \"" + a_key + "\" and value \"" + a_value + "\"");
			try
			{
				m_event.addPartnerParameter(a_key, a_value);
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to add a partner parameter for an event.", lException);
			}
		}
	}

	//--------------------------------------------------------------------------
	public static void CreateEvent
	(String a_eventToken)
	{
		// A second CreateEvent before TrackEvent is ignored, so the earlier token and any
		// parameters already added stay in place.
		if (null == m_event)
		{
			NmgDebug.d(TAG, "CreateEvent: \"" + a_eventToken + "\"");
			try
			{
				// If the constructor throws, m_event stays null and later builder calls do nothing
				// until another CreateEvent succeeds.
				m_event = new AdjustEvent(a_eventToken);
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to create an event.", lException);
			}
		}
	}

	//--------------------------------------------------------------------------
	public static void Deinitialise()
	{
		// Unregistering and disabling run later on the UI thread, but the fields below are cleared
		// at once, so s_initialised stays true until that runnable runs; a second call before then
		// finds the host activity already cleared and posts nothing more.
		if (s_initialised && null != m_hostActivity)
		{
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						NmgActivityEventsBroadcast.UnregisterEventsListener(s_eventsReceiver);
						Adjust.setEnabled(false);
						s_initialised = false;
					}
					catch (Exception lException)
					{
						NmgDebug.e(TAG, "Failed to deinitialise Adjust.", lException);
					}
				}
			});
		}
		// Cleared even when Adjust was never initialised, so any pending event that was not
		// tracked is discarded.
		m_event = null;
		m_hostActivity = null;
	}

	//--------------------------------------------------------------------------
	public static void Initialise
	(final Activity a_activity, final String a_appToken)
	{
		// When called from another thread, the call reposts itself to the UI thread and returns at
		// once; the reposted call takes the else branch.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			a_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Initialise(a_activity, a_appToken);
				}
			});
		}
		else
		{
			// Recorded before the initialised check, so a repeated Initialise still replaces the
			// activity that Deinitialise will use.
			m_hostActivity = a_activity;
			try
			{
				if (s_initialised)
				{
					return;
				}
				// Production is chosen only when RELEASE is true and SetSandboxEnvironment was not
				// called. For example, RELEASE true with the sandbox flag set gives sandbox.
				String lAdjustServer = BuildConfig.RELEASE && !s_sandboxEnvironment ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
				AdjustConfig lAdjustConfig = new AdjustConfig(a_activity, a_appToken, lAdjustServer);
				if (s_debugLogLevel)
				{
					lAdjustConfig.setLogLevel(LogLevel.VERBOSE);
				}
				else
				{
					// Without the debug flag, DEBUG false here selects ASSERT.
					lAdjustConfig.setLogLevel(BuildConfig.DEBUG ? LogLevel.WARN : LogLevel.ASSERT);
				}
				lAdjustConfig.setEventBufferingEnabled(false); // Send events straight away instead of buffering them.
				// Set attribution listener.
				lAdjustConfig.setOnAttributionChangedListener(new OnAttributionChangedListener()
				{
					@Override
					public void onAttributionChanged(AdjustAttribution a_attribution)
					{
						NmgDebug.d(TAG, "attribution: " + a_attribution.toString());
					}
				});
				// Set event success tracking listener.
				lAdjustConfig.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener()
				{
					@Override
					public void onFinishedEventTrackingSucceeded(AdjustEventSuccess a_eventSuccessResponseData)
					{
						NmgDebug.d(TAG, "success event tracking: " + a_eventSuccessResponseData.toString());
					}
				});
				// Set event failure tracking listener.
				lAdjustConfig.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener()
				{
					@Override
					public void onFinishedEventTrackingFailed(AdjustEventFailure a_eventFailureResponseData)
					{
						NmgDebug.d(TAG, "failed event tracking: " + a_eventFailureResponseData.toString());
					}
				});
				// Set session success tracking listener.
				lAdjustConfig.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener()
				{
					@Override
					public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess a_sessionSuccessResponseData)
					{
						NmgDebug.d(TAG, "success session tracking: " + a_sessionSuccessResponseData.toString());
					}
				});
				// Set session failure tracking listener.
				lAdjustConfig.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener()
				{
					@Override
					public void onFinishedSessionTrackingFailed(AdjustSessionFailure a_sessionFailureResponseData)
					{
						NmgDebug.d(TAG, "failed session tracking: " + a_sessionFailureResponseData.toString());
					}
				});
				Adjust.onCreate(lAdjustConfig);
				// The event types must match the cases in handleActivityEvents. One registration
				// for both, as Deinitialise unregisters it once.
				NmgActivityEventsBroadcast.RegisterEventsListener(s_eventsReceiver, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE);
				// Set only after both the SDK start and the listener registration succeed. An
				// exception before this leaves it false, so a later Initialise tries again.
				s_initialised = true;
				NmgDebug.i(TAG, "NmgAdjust initialised.");
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to initialise Adjust.", lException);
			}
		}
	}

	/**
	 * Implemented natively. The static block hands the class to native code as soon as the class
	 * loads, before any method here runs.
	 */
	private static native void onNativeInit(Class<?> a_class);
	static
	{
		onNativeInit(NmgAdjust.class);
	}

	//--------------------------------------------------------------------------
	public static void OpenUrl
	(String a_url)
	{
		NmgDebug.d(TAG, "OpenUrl \"" + a_url + "\"");
		try
		{
			// Passes the parsed URI to Adjust without checking s_initialised.
			Adjust.appWillOpenUrl(Uri.parse(a_url));
		}
		catch (Exception lException)
		{
			NmgDebug.e(TAG, "Failed to open URL", lException);
		}
	}

	//--------------------------------------------------------------------------
	public static void SetDebugLogLevel()
	{
		// Ignored once initialised, because the log level is fixed when Initialise builds the
		// config.
		if (!s_initialised)
		{
			s_debugLogLevel = true;
		}
	}

	//--------------------------------------------------------------------------
	public static void SetRevenue
	(double a_amount, String a_currency)
	{
		if (null != m_event)
		{
			NmgDebug.d(TAG, "SetRevenue: " + Double.toString(a_amount) + " " + a_currency);
			try
			{
				m_event.setRevenue(a_amount, a_currency);
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to set revenue for an event.", lException);
			}
		}
	}

	//--------------------------------------------------------------------------
	public static void SetSandboxEnvironment()
	{
		// Ignored once initialised, because the environment is chosen only inside Initialise.
		if (!s_initialised)
		{
			s_sandboxEnvironment = true;
		}
	}

	//--------------------------------------------------------------------------
	public static void TrackEvent()
	{
		if (null != m_event)
		{
			NmgDebug.d(TAG, "TrackEvent");
			try
			{
				// m_event is cleared only after trackEvent returns. If the call throws, the event
				// stays pending and a later TrackEvent sends it again.
				Adjust.trackEvent(m_event);
				m_event = null;
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to track an event.", lException);
			}
		}
	}

	//--------------------------------------------------------------------------
	public static boolean handleActivityEvents
	(int a_event, Activity a_activity, Intent a_intent, Bundle a_bundle)
	{
		// Returns true for the resume and pause events, which it forwards to Adjust, and false for
		// any other event. These cases match the mask registered in Initialise.
		switch (a_event)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME:
				Adjust.onResume();
				return true;
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE:
				Adjust.onPause();
				return true;
		}
		return false;
	}
}
