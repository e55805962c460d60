/*
 * Static wrapper that forwards session start, session end and event logging to FlurryAgent.
 * Loading the class first hands it to native code. The session calls are posted to the activity's
 * UI thread, and any exception there is logged rather than thrown. LogEvent runs on the caller's
 * thread.
 */
package org.nordemex.NmgFlurryAnalytics;

import android.app.Activity;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

import org.nordemex.NmgSystem.NmgDebug;

//-----------------------------------------------------------------

public class NmgFlurry
{
	private static final String TAG = "NmgFlurry";

	//-----------------------------------------------------------------

	static
	{
		// Runs once, when the class is first loaded, so native code receives the class before any
		// static method can be called.
		onNativeInit(NmgFlurry.class);
	}

	//-----------------------------------------------------------------

	public static void StartSession (final Activity activity, final String flurryApiKey)
	{
		NmgDebug.d(TAG, "StartSession");

		NmgDebug.v(TAG, "Release Version: " + FlurryAgent.getReleaseVersion());

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Create a Flurry session.
					FlurryAgent.setCaptureUncaughtExceptions(true);
					// Flurry's logging follows the verbose setting NmgDebug reports for this tag;
					// when verbose is off, only errors are logged.
					FlurryAgent.setLogEnabled(NmgDebug.isLoggable(TAG, Log.VERBOSE));
					FlurryAgent.setLogEvents(NmgDebug.isLoggable(TAG, Log.VERBOSE));
					FlurryAgent.setLogLevel(NmgDebug.isLoggable(TAG, Log.VERBOSE) ? Log.VERBOSE : Log.ERROR);
					// 10 * 1000 = 10000 ms. A session started again within this time of ending is
					// continued instead of being counted as a new one.
					FlurryAgent.setContinueSessionMillis(10 * 1000); ///< 10 seconds
					FlurryAgent.onStartSession(activity, flurryApiKey);

					NmgDebug.i(TAG, "Session started.");
				}
				catch(Exception ex)
				{
					NmgDebug.e(TAG, "Failed to start Flurry session.", ex);
				}
			}
		});
	}

	//-----------------------------------------------------------------

	public static void EndSession (final Activity activity)
	{
		NmgDebug.d(TAG, "EndSession");

		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// Destroy the Flurry session.
					FlurryAgent.onEndSession(activity);

					NmgDebug.i(TAG, "Session ended.");
				}
				catch(Exception ex)
				{
					NmgDebug.e(TAG, "Failed to end Flurry session.", ex);
				}
			}
		});
	}


	//-----------------------------------------------------------------

	public static void LogEvent (String event, String[] parameterKeys, String[] parameterValues)
	{
		NmgDebug.d(TAG, "LogEvent: " + event);

		// Create the event arguments as a map.
		Map<String, String> arguments = new HashMap<String, String>();
		if(parameterKeys != null) // Null indicates no parameters.
		{
			for( int i = 0 ; i < parameterKeys.length ; ++i )
			{
				// parameterValues must be at least as long as parameterKeys, or this throws. A
				// repeated key keeps its last value: keys {"a","a"} with values {"1","2"} give
				// {a=2}.
				arguments.put(parameterKeys[i], parameterValues[i]);
			}
		 }
		
		NmgDebug.v(TAG, arguments.toString());

		// Log event.
		FlurryAgent.logEvent(event, arguments);
	}

	//-----------------------------------------------------------------

	private static native void onNativeInit (Class c);

	//-----------------------------------------------------------------
}
