// Stand-in for Chartboost's SDK entry point (no registry serves it): a session started with an
// app id, which caches and shows interstitials for the locations the network has an ad for and
// tells the delegate. Shows go into the started host activity; back closes a showing one. The
// network starts with no ad for any location; only a test's call gives it one (setAd), and a
// test's call stands for the user's click (clickInterstitial).
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

public class Chartboost
{
	private static String s_appId = null;
	private static ChartboostDelegate s_delegate = null;
	private static Activity s_hostActivity = null;
	private static String s_shownLocation = null;
	private static final Set<String> s_adLocations = new HashSet<String>();
	private static boolean s_requestInFirstSession = false;
	private static boolean s_loadingViewForMoreApps = false;
	private static boolean s_pauseClickForConfirmation = true;
	private static boolean s_hideSystemUI = false;

	public static void startWithAppId(Activity activity, String appId, String appSignature)
	{
		// The activity and signature are ignored and the app id is not checked.
		s_appId = appId;
	}

	public static void setDelegate(ChartboostDelegate delegate)
	{
		s_delegate = delegate;
	}

	public static void setShouldRequestInterstitialsInFirstSession(boolean value)
	{
		// Stored but never read in this stub; the SDK skips interstitial requests in the first
		// session when this is false.
		s_requestInFirstSession = value;
	}

	public static void setShouldDisplayLoadingViewForMoreApps(boolean value)
	{
		s_loadingViewForMoreApps = value;
	}

	public static void setShouldPauseClickForConfirmation(boolean value)
	{
		s_pauseClickForConfirmation = value;
	}

	public static void setShouldHideSystemUI(boolean value)
	{
		s_hideSystemUI = value;
	}

	public static void onCreate(Activity activity)
	{
	}

	public static void onStart(Activity activity)
	{
		s_hostActivity = activity;
	}

	public static void onStop(Activity activity)
	{
		s_hostActivity = null;
	}

	public static void onDestroy(Activity activity)
	{
		s_appId = null;
		s_delegate = null;
		s_hostActivity = null;
		s_shownLocation = null;
	}

	/** Closes a showing interstitial; true when there was one. */
	public static boolean onBackPressed()
	{
		String location = s_shownLocation;
		if (location == null)
		{
			return false;
		}
		s_shownLocation = null;
		s_delegate.didCloseInterstitial(location);
		s_delegate.didDismissInterstitial(location);
		return true;
	}

	// The request goes to the network, so the answer comes later on the main thread.
	public static void cacheInterstitial(final String location)
	{
		if (s_appId != null && s_delegate.shouldRequestInterstitial(location))
		{
			new Handler(Looper.getMainLooper()).post(new Runnable()
			{
				public void run()
				{
					if (s_delegate == null)
					{
						return;
					}
					if (s_adLocations.contains(location))
					{
						s_delegate.didCacheInterstitial(location);
					}
					else
					{
						s_delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
					}
				}
			});
		}
	}

	public static void showInterstitial(String location)
	{
		if (s_appId == null)
		{
			return;
		}
		if (s_hostActivity == null)
		{
			s_delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_HOST_ACTIVITY);
		}
		else if (!s_adLocations.contains(location))
		{
			s_delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.NO_AD_FOUND);
		}
		else if (s_delegate.shouldDisplayInterstitial(location))
		{
			s_shownLocation = location;
			s_delegate.didDisplayInterstitial(location);
		}
	}

	/** A test's call: the network has (or no longer has) an ad for the location. */
	public static void setAd(String location, boolean available)
	{
		if (available)
		{
			s_adLocations.add(location);
		}
		else
		{
			s_adLocations.remove(location);
		}
	}

	/** A test's call: the user clicks the showing interstitial, which then goes away. */
	public static void clickInterstitial()
	{
		String location = s_shownLocation;
		if (location != null)
		{
			s_shownLocation = null;
			s_delegate.didClickInterstitial(location);
			s_delegate.didDismissInterstitial(location);
		}
	}
}
