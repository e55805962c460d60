// Stand-in for Flurry's analytics agent (com.flurry.android.FlurryAgent): the served 12.x lacks the
// calls this code makes. It keeps what it is given (settings, the key, the session, the events
// with their parameters, the errors) so tests can read it; nothing is sent anywhere.
package com.flurry.android;

import android.content.Context;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent
{
	private static boolean s_captureUncaughtExceptions = false;
	private static boolean s_logEnabled = false;
	private static boolean s_logEvents = false;
	private static int s_logLevel = 0;
	private static long s_continueSessionMillis = 0;
	private static String s_apiKey = null;
	private static boolean s_sessionActive = false;
	private static final List<Map.Entry<String, Map<String, String>>> s_events = new ArrayList<Map.Entry<String, Map<String, String>>>();
	private static final List<Object[]> s_errors = new ArrayList<Object[]>();

	private FlurryAgent()
	{
	}

	public static String getReleaseVersion()
	{
		// A fixed string, where the real agent returns its own version.
		return "stand-in";
	}

	public static synchronized void setCaptureUncaughtExceptions(boolean captureExceptions)
	{
		// Stored only: no handler is installed, unlike the real agent, which reports uncaught
		// exceptions when this is true.
		s_captureUncaughtExceptions = captureExceptions;
	}

	public static synchronized void setLogEnabled(boolean enabled)
	{
		s_logEnabled = enabled;
	}

	public static synchronized void setLogEvents(boolean logEvents)
	{
		s_logEvents = logEvents;
	}

	public static synchronized void setLogLevel(int logLevel)
	{
		s_logLevel = logLevel;
	}

	public static synchronized void setContinueSessionMillis(long millis)
	{
		s_continueSessionMillis = millis;
	}

	public static synchronized void init(Context context, String apiKey)
	{
		s_apiKey = apiKey;
	}

	public static synchronized void onStartSession(Context context)
	{
		s_sessionActive = true;
	}

	public static synchronized void onStartSession(Context context, String apiKey)
	{
		s_apiKey = apiKey;
		s_sessionActive = true;
	}

	public static synchronized void onEndSession(Context context)
	{
		s_sessionActive = false;
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters)
	{
		s_events.add(new AbstractMap.SimpleImmutableEntry<String, Map<String, String>>(eventId, new HashMap<String, String>(parameters)));
	}

	public static synchronized void onError(String errorId, String message, Throwable exception)
	{
		s_errors.add(new Object[] { errorId, message, exception });
	}

	// For tests: what the agent was given.

	public static synchronized String getApiKey()
	{
		return s_apiKey;
	}

	public static synchronized boolean isSessionActive()
	{
		return s_sessionActive;
	}

	/** The logged events in order, each its id and its parameters. */
	public static synchronized List<Map.Entry<String, Map<String, String>>> getLoggedEvents()
	{
		return new ArrayList<Map.Entry<String, Map<String, String>>>(s_events);
	}

	/** The reported errors in order, each { errorId, message, exception }. */
	public static synchronized List<Object[]> getErrors()
	{
		return new ArrayList<Object[]>(s_errors);
	}

	/** Forgets everything it was given, as in a new process. */
	public static synchronized void reset()
	{
		s_captureUncaughtExceptions = false;
		s_logEnabled = false;
		s_logEvents = false;
		s_logLevel = 0;
		s_continueSessionMillis = 0;
		s_apiKey = null;
		s_sessionActive = false;
		s_events.clear();
		s_errors.clear();
	}
}
