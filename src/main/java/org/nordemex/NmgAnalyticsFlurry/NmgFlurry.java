/*
 * Drives Flurry sessions through static calls that native code reaches once the static block has
 * registered the class. StartSession and EndSession always run on the UI thread, reposting
 * themselves when called from elsewhere, and hold the class lock around each Flurry call.
 * StartSession configures and initialises Flurry once, then starts a session on every call.
 * LogEvent can run on any thread: it skips events until that first initialisation, and packs
 * parallel key and value arrays into a map.
 */
package org.nordemex.NmgAnalyticsFlurry;

import android.app.Activity;
import android.os.Looper;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgFlurry
{
	private static final String TAG = "NmgFlurry";

	/**
	 * Set under the class lock by the first successful StartSession and never cleared here, so
	 * EndSession leaves it true.
	 */
	private static boolean s_initialised = false;

	//--------------------------------------------------------------------------
	public static void EndSession
	(final Activity activity)
	{
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					EndSession(activity);
				}
			});
		}
		else
		{
			NmgDebug.d(TAG, "EndSession");
			try
			{
				synchronized (NmgFlurry.class)
				{
					FlurryAgent.onEndSession(activity);
				}
				NmgDebug.i(TAG, "Session ended.");
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to end Flurry session.", lException);
			}
		}
	}

	//--------------------------------------------------------------------------
	private static native void onNativeInit(Class<?> a_class);
	static
	{
		onNativeInit(NmgFlurry.class);
	}

	//--------------------------------------------------------------------------
	public static void LogEvent
	(String a_eventName, String[] a_params, String[] a_values)
	{
		NmgDebug.d(TAG, "LogEvent: " + a_eventName);
		if (!s_initialised)
		{
			NmgDebug.w(TAG, "Skipped event logging. Flurry was not initialised.");
			return;
		}

		Map<String, String> lEventParams = new HashMap<String, String>();
		// A null a_params sends the event with an empty map.
		if (null != a_params)
		{
			// a_values must hold at least as many entries as a_params. A repeated key keeps its
			// last value: keys {"a","a"} with values {"1","2"} give a=2.
			for (int i = 0; i < a_params.length; ++i)
			{
				lEventParams.put(a_params[i], a_values[i]);
			}
		}
		try
		{
			// Shares the class lock with StartSession and EndSession, so an event is never logged
			// part-way through initialisation.
			synchronized (NmgFlurry.class)
			{
				FlurryAgent.logEvent(a_eventName, lEventParams);
			}
		}
		catch (Exception lException)
		{
			NmgDebug.e(TAG, "Failed to log Flurry event.", lException);
		}
	}

	//--------------------------------------------------------------------------
	public static void StartSession
	(final Activity activity, final String appKey)
	{
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					StartSession(activity, appKey);
				}
			});
		}
		else
		{
			NmgDebug.d(TAG, "StartSession");
			NmgDebug.v(TAG, "Release Version: " + FlurryAgent.getReleaseVersion());
			try
			{
				synchronized (NmgFlurry.class)
				{
					if (!s_initialised)
					{
						FlurryAgent.setCaptureUncaughtExceptions(true);
						FlurryAgent.setLogEnabled(NmgDebug.isLoggable(TAG, Log.VERBOSE));
						FlurryAgent.setLogEvents(NmgDebug.isLoggable(TAG, Log.VERBOSE));
						FlurryAgent.setLogLevel(NmgDebug.isLoggable(TAG, Log.VERBOSE) ? Log.VERBOSE : Log.ERROR);
						// Sets the continue-session window to 10000 ms, which is ten seconds.
						FlurryAgent.setContinueSessionMillis(10000);
						FlurryAgent.init(activity, appKey);
						s_initialised = true;
					}
					// Runs on every call, including the first one right after init.
					FlurryAgent.onStartSession(activity);
					NmgDebug.i(TAG, "Session started.");
				}
			}
			catch (Exception lException)
			{
				NmgDebug.e(TAG, "Failed to start Flurry session.", lException);
			}
		}
	}
}
