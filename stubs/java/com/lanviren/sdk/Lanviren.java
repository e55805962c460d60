// Stand-in for the Lanviren analytics SDK's entry point (com.lanviren.sdk.Lanviren), which no
// registry serves. It keeps the session and the events it is given so tests can read them, and
// holds a broadcast receiver (here for connectivity changes) from startSession until
// unregisterLanvirenReceiver or endSession lets go of it. Nothing is sent anywhere.
package com.lanviren.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Lanviren
{
	private static Context s_context = null;
	private static String s_apiKey = null;
	private static boolean s_sessionActive = false;
	private static BroadcastReceiver s_receiver = null;
	private static final List<String> s_events = new ArrayList<String>();

	public static synchronized void startSession(Context context, String apiKey, String apiSecret)
	{
		s_context = context.getApplicationContext();
		s_apiKey = apiKey;
		s_sessionActive = true;
		if (null == s_receiver)
		{
			// Nothing is queued for sending here, so a change of connectivity needs no work.
			s_receiver = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context receiverContext, Intent intent)
				{
				}
			};
			s_context.registerReceiver(s_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	public static synchronized void endSession()
	{
		unregisterLanvirenReceiver();
		s_sessionActive = false;
	}

	public static synchronized void event(String eventName)
	{
		s_events.add(eventName);
	}

	public static synchronized void eventJSON(String eventName, JSONObject eventData)
	{
		s_events.add(eventName + " " + eventData.toString());
	}

	public static synchronized void unregisterLanvirenReceiver()
	{
		if (null != s_receiver)
		{
			s_context.unregisterReceiver(s_receiver);
			s_receiver = null;
		}
	}

	// For tests: what the SDK was given.

	public static synchronized String getApiKey()
	{
		return s_apiKey;
	}

	public static synchronized boolean isSessionActive()
	{
		return s_sessionActive;
	}

	/** The events in order: the name, then a space and the JSON data when there was any. */
	public static synchronized List<String> getEvents()
	{
		return new ArrayList<String>(s_events);
	}

	/** Forgets everything it was given, as in a new process (whose context holds no receiver). */
	public static synchronized void reset()
	{
		s_receiver = null;
		s_context = null;
		s_apiKey = null;
		s_sessionActive = false;
		s_events.clear();
	}
}
