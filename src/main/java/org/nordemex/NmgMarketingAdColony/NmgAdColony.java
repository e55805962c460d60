/*
 * Bridges native code and the AdColony SDK: native code calls Initialise, ShowAd and Deinitialise,
 * and SDK events come back through the static native methods, keyed by zone ID. Initialise and
 * ShowAd run on the UI thread, and re-post themselves there when called from another thread.
 * Initialise builds an options string, configures the SDK and registers one shared listener for
 * availability and rewards. Each ShowAd creates its own listener for one zone. Pause and resume
 * events from the activity broadcast go to the SDK once initialised.
 */
package org.nordemex.NmgMarketingAdColony;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.jirbo.adcolony.AdColonyVideoAd;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;
import org.nordemex.NmgSystem.NmgSystem;

/**
 * Provides bridge between native code and AdColony SDK.
 */
public class NmgAdColony implements NmgActivityEventsReceiver
{	
	/**
	 * C++ proxy to the AdColonyDelegate.
	 */
	public static native void InterstitialDidShow(String zoneId);
	public static native void InterstitialDidHide(String zoneId);
	public static native void InterstitialDidCache(String zoneId);
	public static native void InterstitialDidFail(String zoneId);
	public static native void InterstitialWasWatched(String zoneId);
	public static native void  SetInitialised();

	//! Initialise AdColony SDK for Adverts.
	public void Initialise(final Activity activity, final String appID, final String[] zoneIDs)
	{
		// A call from another thread posts the same call to the UI thread and returns at once, so
		// setup happens later and asynchronously.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Initialise(activity, appID, zoneIDs);
				}
			});
		}
		else
		{
			m_hostActivity = activity;
			m_initialised = true;

			NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME);
			
			m_adColonyDelegate = new NmgAdColonyAdAvailabilityListener();
	
			try
			{
				String store = "google";
				// Amazon reports the store as "amazon"; every other provider keeps the
				// "google" default.
				switch (NmgMarketplace.GetCurrentProvider())
				{
				case NmgMarketplace.MarketProvider.AMAZON:
					store = "amazon";
					break;
				}
				// Example: application version 1.2 on Amazon gives "version:1.2,store:amazon".
				String options = "version:" + NmgSystem.GetApplicationVersion(m_hostActivity) + ",store:" + store;
					
				AdColony.configure(m_hostActivity, options, appID, zoneIDs);
				AdColony.addAdAvailabilityListener(m_adColonyDelegate);
				AdColony.addV4VCListener(m_adColonyDelegate);
	
				// Native code hears that the SDK is ready only after configure and both listener
				// registrations return; an exception skips this call and is only logged.
				SetInitialised();
	
				NmgDebug.i(TAG, "AdColony initialised.");
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "AdColony initialisation failed.", e);
			}
		}
	}

	public void Deinitialise()
	{
		// Unregistering happens at once, but the listener removal is posted to the UI thread.
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		
		if (m_initialised)
		{
			// The local copy keeps the listener reachable for the posted runnable after the field
			// is set to null below.
			final NmgAdColonyAdAvailabilityListener delegate = m_adColonyDelegate;
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					AdColony.removeAdAvailabilityListener(delegate);
				}
			});
		}            

		m_adColonyDelegate = null;
		m_hostActivity = null;
	}
	
	//! Shows the given zone.
	public void ShowAd(final String zoneID)
	{
		// If not on the main thread, switch to it.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			// This path needs m_hostActivity, so ShowAd from a background thread requires
			// Initialise to have run first.
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					ShowAd(zoneID);
				}
			});
		}
		// On the main thread
		else if (m_initialised)
		{
			NmgDebug.d(TAG, "ShowAd: " + zoneID);

			// A new listener per show ties the start and finish callbacks to this zone ID. Zones
			// the SDK reports as V4VC need AdColonyV4VCAd, and all others use AdColonyVideoAd.
			NmgAdColonyAdListener adListener = new NmgAdColonyAdListener(zoneID);
			if (AdColony.isZoneV4VC(zoneID))
			{
				AdColonyV4VCAd ad = new AdColonyV4VCAd(zoneID);
				ad.withListener(adListener);
				ad.show();
			}
			else
			{
				AdColonyVideoAd ad = new AdColonyVideoAd(zoneID);
				ad.withListener(adListener);
				ad.show();
			}
		}
	}

	/* (non-Javadoc)
	 * Pauses and resumes the AdColony SDK.
	 * 
	 * @see org.nordemex.NmgSystem.NmgActivityEventsReceiver#handleActivityEvents(int, android.app.Activity, android.content.Intent, android.os.Bundle)
	 */
	@Override
	public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle extras)
	{
		// consumed is never set to true, so every event returns false; before Initialise, events
		// are ignored.
		boolean consumed = false;

		if (m_initialised)
		{
			switch (eventType)
			{
				case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE:
					NmgDebug.v(TAG, "onActivityPause");
					AdColony.pause();
					break;

				case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME:
					NmgDebug.v(TAG, "onActivityResume");
					// Resume passes the stored host activity, not the activity argument of the
					// event.
					AdColony.resume(m_hostActivity);
					break;

				default:
					break;
			}
		}

		return consumed;
	}
	
	/**
	 * One shared listener for SDK-wide events, registered for both availability and V4VC rewards.
	 */
	private class NmgAdColonyAdAvailabilityListener implements AdColonyAdAvailabilityListener, AdColonyV4VCListener
	{
		private final static String TAG = "NmgAdColonyAdAvailabilityListener";
	
		public void onAdColonyAdAvailabilityChange(boolean availability, String zoneId)
		{
			NmgDebug.v(TAG, "onAdColonyAdAvailabilityChange: [" +
							"zoneId=" + zoneId + ", " +
							"available=" + availability +
							"]");
	
			// true means the zone has an ad ready and is reported as cached; false is reported as
			// a failure.
			if (availability)
			{
				InterstitialDidCache(zoneId);
			}
			else
			{
				InterstitialDidFail(zoneId);
			}
		}
	
		public void onAdColonyV4VCReward(AdColonyV4VCReward reward)
		{
			// Rewards are only logged; nothing reaches native code.
			if (reward.success())
			{
				NmgDebug.v(TAG, "Received " + reward.amount() + "of currency " + reward.name());
			}
		}
	
	}
	
	/**
	 * Reports the start and the finish of one ad for the zone it was built with.
	 */
	private class NmgAdColonyAdListener implements AdColonyAdListener
	{
		private static final String TAG = "NmgAdColonyAdListener";
	    
		//! Constructor.
		NmgAdColonyAdListener(String zoneID)
	    {
			m_zoneID = zoneID;
	    }
	
		public void onAdColonyAdAttemptFinished(AdColonyAd ad)
		{
	        NmgDebug.v(TAG, "onAdColonyAdAttemptFinished: [" +
	        				"ad=" + ad + ", " +
	        				"zoneId=" + m_zoneID + ", " +
	        				"shown=" + ad.shown() +
	        				"]"
	        				);
	        
	        // A finished attempt is reported as watched if the ad was shown, and as hidden
	        // otherwise, so each finished attempt gives exactly one of these two callbacks.
	        if (ad.shown())
	        {
	            InterstitialWasWatched(m_zoneID);
	        }
	        else
	        {
	            InterstitialDidHide(m_zoneID);
	        }
		}
	
		public void onAdColonyAdStarted(AdColonyAd ad)
		{
			NmgDebug.v(TAG, "onAdColonyAdStarted: [" +
	        				"ad=" + ad + ", " +
	        				"zoneId=" + m_zoneID +
	        				"]"
	        				);
	        
	        InterstitialDidShow(m_zoneID);

		}
	
		private String m_zoneID;
	}
	
	/**
	 * Static, so every instance shares it; Initialise replaces it and Deinitialise sets it to
	 * null.
	 */
	public static NmgAdColonyAdAvailabilityListener m_adColonyDelegate = null;
	private Activity m_hostActivity = null;
	private boolean m_initialised = false;

	private static final String TAG = "NmgAdColony";
	private static native void onNativeInit(Class<?> jniScope);	
    static
    {
        // Runs when the class is loaded and passes the class object to native code.
        onNativeInit(NmgAdColony.class);
    }
}
