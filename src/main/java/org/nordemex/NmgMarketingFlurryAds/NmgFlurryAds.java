package org.nordemex.NmgMarketingFlurryAds;

import android.app.Activity;
import android.os.Looper;

import com.flurry.android.ads.FlurryAdErrorType;
import com.flurry.android.ads.FlurryAdInterstitial;
import com.flurry.android.ads.FlurryAdInterstitialListener;
import com.flurry.android.ads.FlurryAdTargeting;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.nordemex.NmgSystem.NmgDebug;

/**
 * FlurryAds Manager
 */
public class NmgFlurryAds
{

	// Constants
	private static final String TAG = "NmgFlurryAds";

	// API Definitions
	public static native void SetInitialised();					// Advises that Flurry has been initialised
	public static native void InterstitialNew(String _id);
	public static native void InterstitialFinished(String _id, int _result);
	public static native void InterstitialDismiss(String _id);
	private static native void onNativeInit(Class<?> _class);

	// Interstitial cache
	private static Map<String, FlurryAdInterstitial> s_cachedInterstitials;

	// Members
	private Activity m_hostActivity = null;
	private FlurryAdTargeting m_adTargeting = null;

	static
	{
		onNativeInit(NmgFlurryAds.class);
		s_cachedInterstitials = new HashMap<String, FlurryAdInterstitial>();
	}

	/**
	 * Deinitialises FlurryAds 
	 */
	public void Deinitialise()
	{
		try
		{
			// Clean up all cached ads
			synchronized (s_cachedInterstitials)
			{
				Set<Map.Entry<String, FlurryAdInterstitial>> entries = s_cachedInterstitials.entrySet();
				for (Iterator<Map.Entry<String, FlurryAdInterstitial>> it = entries.iterator(); it.hasNext(); )
				{
					Map.Entry<String, FlurryAdInterstitial> entry = it.next();
					FlurryAdInterstitial adBase = entry.getValue();
					if (adBase != null)
					{
						// The listener is detached before destroy so that no late callback can
						// reach native code after teardown.
						adBase.setListener(null);
						adBase.destroy();
					}
				}
				// The cache is static, so clearing it here also drops ads fetched through any
				// other instance.
				s_cachedInterstitials.clear();
			}
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception occured attempting to deinitialise.", e);
		}
		finally
		{
			// These are reset even when cleanup throws. Any later Fetch or Display call from a
			// non-UI thread then fails on the null activity.
			m_hostActivity = null;
			m_adTargeting = null;
		}
	}

	/**
	 * Displays interstitial ad content.
	 *
	 * @param _id the id of the requested content
	 */
	public void DisplayAd(final String _id)
	{
		// Every caller on another thread is re-posted to the UI thread, so the Flurry display call
		// below only ever runs there. Initialise must have run first, or the null host activity
		// throws outside the try block.
		boolean isUIThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (!isUIThread)
		{
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Re-entering through the public method means the posted call passes the
					// thread check again and takes the UI-thread branch.
					DisplayAd(_id);
				}
			});
		}
		else
		{
			NmgDebug.d(TAG, "DisplayAd: " + _id);
			try
			{
				FlurryAdInterstitial adBase = null;
				synchronized (s_cachedInterstitials)
				{
					// The cache is static and shared by every instance, so all reads and writes
					// hold its lock. The lock is released before the SDK is called.
					adBase = s_cachedInterstitials.get(_id);
				}
				// An unknown id, or one removed by onError, is only logged. Nothing is reported to
				// native code, so the caller gets no Finished callback for it.
				if (adBase != null)
				{
					adBase.displayAd();
				}
				else
				{
					NmgDebug.w(TAG, "Ad (" + _id + ") not found in the map!");
				}
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Exception occured attempting to display ad.", e);
			}
		}
	}

	/**
	 * Fetches available interstitial ad content from Flurry
	 *
	 * @param _id the id of the requested content
	 */
	public void FetchAd(final String _id)
	{
		// Same rule as DisplayAd: the interstitial is created and fetched only on the UI thread.
		// Off that thread, a prior Initialise is required.
		boolean isUIThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (!isUIThread)
		{
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					FetchAd(_id);
				}
			});
		}
		else
		{
			NmgDebug.d(TAG, "FetchAd: " + _id);
			try
			{
				FlurryAdInterstitial adBase = null;
				synchronized (s_cachedInterstitials)
				{
					adBase = s_cachedInterstitials.get(_id);
				}
				if (adBase != null)
				{
					// A second fetch for the same id replaces the earlier ad. The old one is
					// destroyed first so it stops working while it is no longer reachable from the
					// cache.
					adBase.destroy();
				}
				adBase = new FlurryAdInterstitial(m_hostActivity, _id);
				// Each ad gets its own listener bound to this id, so its click and video flags
				// never mix with those of other placements.
				adBase.setListener(new NmgFlurryInterstitialAdListener(_id));
				// This passes whatever targeting is current now, including cookies set earlier by
				// SetUserCookies. If it runs before Initialise, it passes null.
				adBase.setTargeting(m_adTargeting);
				synchronized (s_cachedInterstitials)
				{
					// The ad is stored before fetchAd starts, so an onError raised during the
					// fetch can find and remove it.
					s_cachedInterstitials.put(_id, adBase);
				}
				adBase.fetchAd();
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Exception occured attempting to fetch ad: " + _id, e);
			}
		}
	}

	/**
	 * Initialise FlurryAds 
	 */
	public void Initialise(Activity _activity)
	{
		m_hostActivity = _activity;
		m_adTargeting = new FlurryAdTargeting();
		
		// Initialise the interface
		SetInitialised();
		NmgDebug.i(TAG, "FlurryAds initialised");
	}

	/**
	 * Queries if the ad chache contains an ad for the given placement location.
	 *
	 * @param _id the id of the requested content
	 */
	public boolean IsAdReady(String _id)
	{
		// Check the cache to see if content for this id is available (downloaded and ready)
		try
		{
			FlurryAdInterstitial adBase = null;
			synchronized (s_cachedInterstitials)
			{
				adBase = s_cachedInterstitials.get(_id);
			}
			if (adBase != null)
			{
				// A cached entry only means a fetch was started; readiness comes from the SDK. A
				// missing id or any exception returns false.
				return adBase.isReady();
			}
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception occured attempting to determine ad readiness: " + _id, e);
		}
		return false;
	}

	/**
	 * Sets a collection of user cookie data.
	 *
	 * @param _keyArray the array of keys to attach to the cookie
	 * @param _valueArray the array of values being attached (by key)
	 */
	public void SetUserCookies(String[] _keyArray, String[] _valueArray)
	{
		try
		{
			final Map<String, String> cookieMap = new HashMap<String, String>();
	
			// Debug / errors
			NmgDebug.d(TAG, "SetUserCookies: " + cookieMap);
	
			// Collect the cookie data
			if (_keyArray != null)
			{
				for (int i = 0; i < _keyArray.length; ++i)
				{
					String key = _keyArray[i];
					// The value array must be at least as long as the key array. A shorter one
					// throws, the exception is caught, and no cookies are applied. Duplicate keys
					// keep the last value.
					String value = _valueArray[i];
					NmgDebug.v(TAG, "- " + key + ": " + value);
	
					cookieMap.put(key, value);
				}
			}
			
			// Add cookies
			if (m_adTargeting != null)
			{
				// Calls made before Initialise or after Deinitialise are dropped, because the
				// targeting object is null then.
				m_adTargeting.setUserCookies(cookieMap);
			}
		}
		catch (Exception e)
		{
			NmgDebug.e(TAG, "Exception occured attempting to set user cookie data.", e);
		}
	}

	/**
	 * Flurry interstitial ad callback handler
	 */
	private class NmgFlurryInterstitialAdListener implements FlurryAdInterstitialListener 
	{

		// Constants
		private static final String TAG = "NmgFlurryInterstitialAdListener";

		// Members
		private String m_adSpace = "";
		private boolean m_videoWatched = false;
		private boolean m_adClicked = false;
		
		// Constructors
		NmgFlurryInterstitialAdListener(String _adSpace)
		{
			m_adSpace = _adSpace;
		}

 		
        public void onClicked(FlurryAdInterstitial adObject)
        {
            NmgDebug.v(TAG, "onAdClicked [m_adSpace=" + m_adSpace + "]");
	
			// Mark the ad as clicked by the user
			m_adClicked = true;
		}

		
        public void onClose(FlurryAdInterstitial adObject)
        {
            // Result codes are checked in priority order: a completed video (7) wins over a click
            // (5), which wins over a plain close (6).
            NmgDebug.v(TAG, "onClose [m_adSpace=" + m_adSpace + ", m_videoWatched=" + m_videoWatched + ", m_adClicked=" + m_adClicked + "]");

            // See if the video was watched closing the ad
            if (m_videoWatched)
            {
            	NmgFlurryAds.InterstitialFinished(m_adSpace, 7);
            	// Flags are reset so that a later display of the same ad object starts clean. A
            	// plain close never needs a reset, because both flags are already false there.
            	m_videoWatched = false;
            	m_adClicked = false;
            }

            // See if the ad was clicked closing the ad
            else if (m_adClicked)
            {
            	NmgFlurryAds.InterstitialFinished(m_adSpace, 5);
            	m_adClicked = false;
            }

            // The ad was closed
            else
            {
            	NmgFlurryAds.InterstitialFinished(m_adSpace, 6);
            }
		}

		
        public void onDisplay(FlurryAdInterstitial adObject)
        {
            NmgDebug.v(TAG, "onDisplay [m_adSpace=" + m_adSpace + "]");
		}

			
        public void onAppExit(FlurryAdInterstitial adObject)
        {
            NmgDebug.v(TAG, "onApplicationExit [m_adSpace=" + m_adSpace + "]");
		}

 		
        public void onError(FlurryAdInterstitial adObject, FlurryAdErrorType _errorType, int _errorCode)
        {
            NmgDebug.i(TAG, "onError [m_adSpace=" + m_adSpace + ", errorType: " + _errorType + ", errorCode: " + _errorCode + "]");
            
			// Remove the ad from the stored cache of loaded interstitials
			FlurryAdInterstitial cachedAd = null;
			synchronized (s_cachedInterstitials)
			{
				// A failed ad is removed and destroyed, so IsAdReady returns false and DisplayAd
				// finds nothing until the next FetchAd.
				cachedAd = s_cachedInterstitials.remove(m_adSpace);
			}
			if (cachedAd != null)
			{
				cachedAd.destroy();
			}

 			// Ad failed - terminate
			if (_errorType == FlurryAdErrorType.FETCH)
			{
				NmgFlurryAds.InterstitialFinished(m_adSpace, 2);
			}
			else if (_errorType == FlurryAdErrorType.RENDER)
			{
				NmgFlurryAds.InterstitialFinished(m_adSpace, 2);
			}
			else
			{
				NmgFlurryAds.InterstitialFinished(m_adSpace, 2);
			}
        }

		
        public void onFetched(FlurryAdInterstitial adObject)
        {
            NmgDebug.v(TAG, "onFetched [m_adSpace=" + m_adSpace + "]");
        	
			// Ad was received and is ready for display
			NmgDebug.i(TAG, "Interstitial cached with location: " + m_adSpace);

			// Only a fetch success is reported to native code. The display and render callbacks
			// are only logged.
			NmgFlurryAds.InterstitialNew(m_adSpace);
		}

		
        public void onRendered(FlurryAdInterstitial adObject)
        {
            NmgDebug.v(TAG, "onRendered [m_adSpace=" + m_adSpace + "]");
		}

		
        public void onVideoCompleted(FlurryAdInterstitial adObject)
        {
            NmgDebug.v(TAG, "onVideoCompleted [m_adSpace=" + m_adSpace + "]");
            
	        // Track the video watched for potential rewards
			m_videoWatched = true;
		}

	}
}
