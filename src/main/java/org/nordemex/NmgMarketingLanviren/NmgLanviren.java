package org.nordemex.NmgMarketingLanviren;

import android.app.Activity;

import com.lanviren.sdk.Lanviren;

import org.json.JSONException;
import org.json.JSONObject;
import org.nordemex.NmgSystem.NmgDebug;

//-----------------------------------------------------------------

public class NmgLanviren
{
	private static final String TAG = "NmgLanviren";
	private Activity m_hostActivity = null;
	private volatile boolean m_sessionStarted = false;

	//-----------------------------------------------------------------

	static
	{
		onNativeInit(NmgLanviren.class);
	}

	//-----------------------------------------------------------------

	public NmgLanviren ()
	{
	}

	//-----------------------------------------------------------------

	public void Initialise (Activity activity, final String lanvirenAppId, final String lanvirenAppSecret, String customUserId)
	{
		m_hostActivity = activity;

		// The Lanviren session is started on the UI thread.
		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Runs later on the UI thread, so m_sessionStarted stays false until then and
					// LogEvent calls made before it are skipped.
					Lanviren.startSession(m_hostActivity, lanvirenAppId, lanvirenAppSecret);
					
					// Tell the native side that the session is active.
					m_sessionStarted = true;
					// Native code is told only after the session start returned without an
					// exception.
					SetSessionActive();

					NmgDebug.i(TAG, "NmgLanviren initialised.");
				}
				catch (Exception ex)
				{
					NmgDebug.e(TAG, "Failed to start Lanviren session.", ex);
				}
			}
		});
	}

	//-----------------------------------------------------------------

	public void Deinitialise ()
	{
		// An end is posted only if a session was started; the session flag and the activity
		// reference are dropped immediately, so a LogEvent or Deinitialise made before the posted
		// end runs is skipped.
		if(m_sessionStarted)
		{
			m_sessionStarted = false;
			m_hostActivity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						Lanviren.endSession();
						m_sessionStarted = false;
					}
					catch (Exception ex)
					{
						NmgDebug.e(TAG, "Failed to end Lanviren session.", ex);
					}
				}
			});
		}
		m_hostActivity = null;
	}

	//-----------------------------------------------------------------

	public void LogEvent (final String eventName, String eventArgsJson) throws JSONException
	{
		NmgDebug.d(TAG, "LogEvent: " + eventName);
		
		// Events before the session starts are dropped, not queued.
		if(!m_sessionStarted)
		{
			NmgDebug.w(TAG, "Skipped event logging. Session was not started.");
			return;
		}

		// Create JSON arguments.
		JSONObject jsonArguments = null;
		try
		{
			// If the arguments are empty the event is logged without data.
			if(eventArgsJson.length() > 0)
			{
				jsonArguments = new JSONObject(eventArgsJson);
			}
		}
		catch (JSONException ex)
		{
			NmgDebug.w(TAG, "Failed to create JSON event arguments.", ex);
			// Malformed JSON is not an error: the event is still logged, without data.
			jsonArguments = null;
		}
		// Copied to a final local so the UI-thread runnable can capture it.
		final JSONObject runnableJsonArgs = jsonArguments;

		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Log the event.
					if(runnableJsonArgs != null)
					{
						NmgDebug.v(TAG, runnableJsonArgs.toString());

						Lanviren.eventJSON(eventName, runnableJsonArgs);
					}
					else
					{
						Lanviren.event(eventName);
					}
				}
				catch (Exception ex)
				{
					NmgDebug.e(TAG, "Failed to register event.", ex);
				}
			}
		});
	}

	//-----------------------------------------------------------------

	private static native void onNativeInit(Class c);
	
	public static native void SetSessionActive();

	//-----------------------------------------------------------------
}
