/*
 * Ties a Lanviren SDK session to a host activity through an instance that native code drives once
 * the static block has registered the class. StartSession, reposted onto the UI thread when
 * needed, starts the SDK session, subscribes to activity pause and calls the native
 * SetSessionActive. LogEvent and EndSession check the volatile m_sessionStarted flag on the
 * calling thread, then post the SDK work to the host activity's UI thread. Each pause calls the
 * SDK's unregisterLanvirenReceiver.
 */
package org.nordemex.NmgAnalyticsLanviren;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.lanviren.sdk.Lanviren;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgLanviren
	implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgLanviren"; //$NON-NLS-1$

	/**
	 * Set by StartSession on the UI thread and cleared by EndSession. LogEvent posts through it,
	 * so it must be non-null whenever m_sessionStarted is true.
	 */
	private Activity m_hostActivity = null;

	/**
	 * Marked volatile because LogEvent and EndSession read it on whichever thread calls them,
	 * while StartSession writes it on the UI thread.
	 */
	private volatile boolean m_sessionStarted = false;

	//--------------------------------------------------------------------------
	public void EndSession()
	{
		// m_sessionStarted is cleared at once, with m_hostActivity, so a LogEvent or EndSession
		// made before the posted end runs is skipped.
		if (m_sessionStarted)
		{
			m_sessionStarted = false;
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						Lanviren.endSession();
						NmgActivityEventsBroadcast.UnregisterEventsListener(NmgLanviren.this);
						m_sessionStarted = false;
					}
					catch (Exception lException)
					{
						NmgDebug.e(TAG, "Failed to end Lanviren session.", lException);
					}
				}
			});
		}
		// Cleared after the end has been posted; the runnable does not read it.
		m_hostActivity = null;
	}

	/**
	 * Implemented natively and called from the static block when the class loads, before any
	 * instance exists.
	 */
	private native static void onNativeInit(Class<?> a_class);
	static
	{
		onNativeInit(NmgLanviren.class);
	}

	//--------------------------------------------------------------------------
	public void LogEvent
	(final String eventName, String argsJson) throws JSONException
	{
		NmgDebug.d(TAG, "LogEvent: " + eventName);
		if (!m_sessionStarted)
		{
			NmgDebug.w(TAG, "Skipped event logging. Session was not started.");
			return;
		}

		JSONObject lJsonArgs;
		try
		{
			// argsJson must be non-null. An empty string means no arguments, so the plain event
			// call is used.
			lJsonArgs = argsJson.length() > 0 ? new JSONObject(argsJson) : null;
		}
		catch (JSONException lJsonException)
		{
			NmgDebug.w(TAG, "Failed to create JSON event arguments.", lJsonException);
			// Malformed JSON does not drop the event; the event is still logged, only without
			// arguments.
			lJsonArgs = null;
		}

		// Copied into a final local so that the runnable can capture it.
		final JSONObject runnableJsonArgs = lJsonArgs;

		m_hostActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				try
				{
					if (null != runnableJsonArgs)
					{
						NmgDebug.v(TAG, runnableJsonArgs.toString());
						Lanviren.eventJSON(eventName, runnableJsonArgs);
					}
					else
					{
						Lanviren.event(eventName);
					}
				}
				catch (Exception lException)
				{
					NmgDebug.e(TAG, "Failed to register event.", lException);
				}
			}
		});
	}

	//--------------------------------------------------------------------------
	public static native void SetSessionActive();

	//--------------------------------------------------------------------------
	public void StartSession
	(final Activity activity, final String lanvirenKey, final String iFrameURL, final String optionalUniqueURLStr)
	{
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					StartSession(activity, lanvirenKey, iFrameURL, optionalUniqueURLStr);
				}
			});
		}
		else
		{
			// Stored before the SDK call, so even a failed start replaces the activity that
			// EndSession and LogEvent would use.
			this.m_hostActivity = activity;
			try
			{
				Lanviren.startSession(m_hostActivity, lanvirenKey, iFrameURL);
				// Set only after startSession returns. If it throws, no listener is registered and
				// LogEvent keeps skipping events.
				m_sessionStarted = true;
				NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE); // see handleActivityEvents
				// A native method, reached only once the session has started and the listener is
				// registered.
				SetSessionActive();
				NmgDebug.i(TAG, "NmgLanviren initialised."); //$NON-NLS-1$
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to start Lanviren session.", lException); //$NON-NLS-1$
			}
		}
	}

	//--------------------------------------------------------------------------
	@Override	// NmgActivityEventsReceiver
	public boolean handleActivityEvents
	(int a_event, Activity a_activity, Intent a_intent, Bundle a_bundle)
	{
		switch (a_event)
		{
			// Only pause is handled; resume is not forwarded to Lanviren.
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE:
				Lanviren.unregisterLanvirenReceiver();
				return true;
		}
		// Any other event returns false. Pause is the only type registered in StartSession.
		return false;
	}
}
