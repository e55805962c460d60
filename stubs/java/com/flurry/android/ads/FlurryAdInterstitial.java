// Stand-in for Flurry's interstitial ad (no registry serves the version this code calls): fetches
// an ad for its ad space, displays it once fetched, and tells its listener. The network starts
// with no ad for any space; only a test's call gives it one (setAd), and test calls stand for the
// user's click and close on the displayed ad (clickDisplayed, closeDisplayed).
package com.flurry.android.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FlurryAdInterstitial
{
	// The error code Flurry passes with FETCH when the network has no ad for the space, and with
	// RENDER when an ad is displayed before it is fetched.
	public static final int ERROR_NO_AD = 1;
	public static final int ERROR_NOT_READY = 2;

	// Ad space -> whether its ad is a video.
	private static final Map<String, Boolean> s_ads = new HashMap<String, Boolean>();
	private static FlurryAdInterstitial s_displayed = null;

	private final String m_adSpace;
	private FlurryAdInterstitialListener m_listener = null;
	private FlurryAdTargeting m_targeting = null;
	private boolean m_ready = false;
	private boolean m_destroyed = false;

	public FlurryAdInterstitial(Context context, String adSpace)
	{
		m_adSpace = adSpace;
	}

	public void setListener(FlurryAdInterstitialListener listener)
	{
		m_listener = listener;
	}

	public void setTargeting(FlurryAdTargeting targeting)
	{
		m_targeting = targeting;
	}

	// The request goes to the network, so the answer comes later on the main thread.
	public void fetchAd()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (m_destroyed || m_listener == null)
				{
					return;
				}
				if (s_ads.containsKey(m_adSpace))
				{
					m_ready = true;
					m_listener.onFetched(FlurryAdInterstitial.this);
				}
				else
				{
					m_listener.onError(FlurryAdInterstitial.this, FlurryAdErrorType.FETCH, ERROR_NO_AD);
				}
			}
		});
	}

	public boolean isReady()
	{
		return m_ready;
	}

	// A fetched ad is displayed once; a video ad then plays to its end.
	public void displayAd()
	{
		if (m_listener == null)
		{
			return;
		}
		if (!m_ready)
		{
			m_listener.onError(this, FlurryAdErrorType.RENDER, ERROR_NOT_READY);
			return;
		}
		m_ready = false;
		s_displayed = this;
		m_listener.onDisplay(this);
		m_listener.onRendered(this);
		if (s_ads.get(m_adSpace))
		{
			m_listener.onVideoCompleted(this);
		}
	}

	public void destroy()
	{
		m_destroyed = true;
		m_ready = false;
	}

	/** The user cookies the ad was fetched with, or null without targeting. */
	public Map<String, String> getUserCookies()
	{
		return (m_targeting != null) ? m_targeting.m_userCookies : null;
	}

	/** A test's call: the network has an ad for the space, a video or not. */
	public static void setAd(String adSpace, boolean video)
	{
		s_ads.put(adSpace, video);
	}

	/** The ad on screen, or null. */
	public static FlurryAdInterstitial getDisplayed()
	{
		return s_displayed;
	}

	/** A test's call: the user clicks the displayed ad. */
	public static void clickDisplayed()
	{
		if (s_displayed != null && s_displayed.m_listener != null)
		{
			s_displayed.m_listener.onClicked(s_displayed);
		}
	}

	/** A test's call: the user closes the displayed ad. */
	public static void closeDisplayed()
	{
		FlurryAdInterstitial ad = s_displayed;
		s_displayed = null;
		if (ad != null && ad.m_listener != null)
		{
			ad.m_listener.onClose(ad);
		}
	}
}
