// Stand-in for AdColony's SDK entry point (no registry serves it): keeps the configured zones,
// tells the availability listeners when the network has an ad for a zone, and plays video and
// V4VC ads in the zones that have one. The network starts with no ad in any zone; only a test's
// call gives it one (setAdAvailable, setV4VCZone).
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AdColony
{
	private static String s_options = null;
	private static final Set<String> s_zones = new HashSet<String>();
	private static final Set<String> s_availableZones = new HashSet<String>();
	private static final Map<String, AdColonyV4VCReward> s_v4vcZones = new HashMap<String, AdColonyV4VCReward>();
	private static final List<AdColonyAdAvailabilityListener> s_availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	private static final List<AdColonyV4VCListener> s_v4vcListeners = new ArrayList<AdColonyV4VCListener>();
	private static Activity s_activity = null;
	private static boolean s_paused = false;

	public static void configure(Activity activity, String options, String appId, String... zoneIds)
	{
		s_activity = activity;
		s_options = options;
		s_zones.clear();
		for (String zoneId : zoneIds)
		{
			s_zones.add(zoneId);
		}
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
	{
		s_availabilityListeners.add(listener);
	}

	public static void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
	{
		s_availabilityListeners.remove(listener);
	}

	public static void addV4VCListener(AdColonyV4VCListener listener)
	{
		s_v4vcListeners.add(listener);
	}

	public static boolean isZoneV4VC(String zoneId)
	{
		return s_v4vcZones.containsKey(zoneId);
	}

	public static void pause()
	{
		s_paused = true;
	}

	public static void resume(Activity activity)
	{
		s_activity = activity;
		s_paused = false;
	}

	/** The options the app configured the SDK with. */
	public static String getOptions()
	{
		return s_options;
	}

	public static boolean isPaused()
	{
		return s_paused;
	}

	/** A test's call: the network gets (or loses) an ad for a configured zone. */
	public static void setAdAvailable(String zoneId, boolean available)
	{
		if (s_zones.contains(zoneId))
		{
			if (available)
			{
				s_availableZones.add(zoneId);
			}
			else
			{
				s_availableZones.remove(zoneId);
			}
			for (AdColonyAdAvailabilityListener listener : new ArrayList<AdColonyAdAvailabilityListener>(s_availabilityListeners))
			{
				listener.onAdColonyAdAvailabilityChange(available, zoneId);
			}
		}
	}

	/** A test's call: the zone is a V4VC zone, whose watched ads reward the given currency. */
	public static void setV4VCZone(String zoneId, String currencyName, int amount)
	{
		s_v4vcZones.put(zoneId, new AdColonyV4VCReward(currencyName, amount));
	}

	// Plays an ad of the zone to its end; an ad whose kind does not match its zone does not play.
	static void play(AdColonyAd ad, boolean v4vc, AdColonyAdListener listener)
	{
		String zoneId = ad.m_zoneId;
		if (s_activity != null && s_availableZones.contains(zoneId) && isZoneV4VC(zoneId) == v4vc)
		{
			ad.m_shown = true;
			if (listener != null)
			{
				// Here the listeners hear everything at once, inside show; the real SDK plays the
				// ad in its own activity and reports later.
				listener.onAdColonyAdStarted(ad);
			}
			if (v4vc)
			{
				for (AdColonyV4VCListener v4vcListener : new ArrayList<AdColonyV4VCListener>(s_v4vcListeners))
				{
					v4vcListener.onAdColonyV4VCReward(s_v4vcZones.get(zoneId));
				}
			}
		}
		if (listener != null)
		{
			listener.onAdColonyAdAttemptFinished(ad);
		}
	}
}
