// Stand-in for the Tapjoy SDK (its Tapjoy/TJPlacement form): connects with the SDK key it is given
// (none, no connection), keeps the user id, the session's current activity and the SDK-wide
// listeners. Its content server starts empty: a placement has content only once a test puts some
// there (putContent). Content shown stays up until a test closes it (closeContent); a test may grant
// currency to a user (earnCurrency).
package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

public class Tapjoy
{
	static boolean s_connected = false;
	static final Set<String> s_content = new HashSet<String>();
	static TJPlacement s_shown = null;
	private static String s_userID = null;
	private static Activity s_activity = null;
	private static boolean s_debug = false;
	private static TJViewListener s_viewListener = null;
	private static TJVideoListener s_videoListener = null;
	private static TJEarnedCurrencyListener s_earnedListener = null;

	static void post(Runnable r)
	{
		new Handler(Looper.getMainLooper()).post(r);
	}

	public static void connect(Context context, final String sdkKey, Hashtable<String, ?> flags, final TJConnectListener listener)
	{
		post(new Runnable()
		{
			public void run()
			{
				s_connected = sdkKey != null && sdkKey.length() > 0;
				if (s_connected)
					listener.onConnectSuccess();
				else
					listener.onConnectFailure();
			}
		});
	}

	public static void setDebugEnabled(boolean enabled)
	{
		s_debug = enabled;
	}

	public static void setUserID(String userID)
	{
		s_userID = userID;
	}

	public static void onActivityStart(Activity activity)
	{
		s_activity = activity;
	}

	public static void onActivityStop(Activity activity)
	{
		if (s_activity == activity)
			s_activity = null;
	}

	public static void setTapjoyViewListener(TJViewListener listener)
	{
		s_viewListener = listener;
	}

	public static void setVideoListener(TJVideoListener listener)
	{
		s_videoListener = listener;
	}

	public static void setEarnedCurrencyListener(TJEarnedCurrencyListener listener)
	{
		s_earnedListener = listener;
	}

	/** The session's current activity (between onActivityStart and onActivityStop), for tests. */
	public static Activity getActivity()
	{
		return s_activity;
	}

	/** Tests: the content server gets content for this placement. */
	public static void putContent(String placementName)
	{
		s_content.add(placementName);
	}

	/** Tests: the user closes the content on screen. */
	public static void closeContent()
	{
		TJPlacement shown = s_shown;
		s_shown = null;
		if (shown != null)
			shown.dismissed();
	}

	/** Tests: a user earns currency; the SDK reports it when that user is the one set here. */
	public static void earnCurrency(String userID, String currencyName, int amount)
	{
		if (s_earnedListener != null && userID.equals(s_userID))
			s_earnedListener.onEarnedCurrency(currencyName, amount);
	}
}
