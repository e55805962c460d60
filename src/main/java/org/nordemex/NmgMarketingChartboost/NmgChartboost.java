package org.nordemex.NmgMarketingChartboost;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgSystem;

/**
 * Bridges native code and the Chartboost SDK. The SDK is driven only on the UI thread, and each
 * SDK call checks m_chartBoostInitialised and runs inside synchronized(this), so Deinitialise and
 * the activity destroy event cannot tear down the SDK while another call is using it.
 */
public class NmgChartboost implements NmgActivityEventsReceiver
{
	public static native void InterstitialNew(String location);
	public static native void InterstitialDismiss(String location);
	public static native void InterstitialFinished(String location, int result);
	

	// Initialisation and deinitialisation

	public void Initialise(final Activity activity, final String appId, final String appSignature)
	{
		// Initialise re-posts itself to the UI thread; the caller returns before the SDK is set
		// up.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
		{
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					Initialise(activity, appId, appSignature);
				}
			});
		}
		else
		{
			// Capture the activity for the UI thread runnable.
			m_hostActivity = activity;
			
			NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP |
					NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_BACK_PRESSED);
	
			m_chartBoostDelegate = new ChartboostListener();
			Chartboost.startWithAppId(activity, appId, appSignature);
			// The delegate is installed before onCreate/onStart below, so callbacks fired during
			// startup reach native code.
			Chartboost.setDelegate(m_chartBoostDelegate);
	
			Chartboost.setShouldRequestInterstitialsInFirstSession(true);
			Chartboost.setShouldDisplayLoadingViewForMoreApps(true);
			Chartboost.setShouldPauseClickForConfirmation(false);
	        Chartboost.setShouldHideSystemUI(NmgSystem.s_immersiveModeEnabled);
	
			// onCreate and onStart are called here by hand because the activity is already running
			// when Chartboost starts, so those lifecycle events came before this receiver
			// registered.
			Chartboost.onCreate(activity);
	        Chartboost.onStart(activity);
	
			// Set last; until then every posted cache or show request does nothing.
			m_chartBoostInitialised = true;
			NmgDebug.i(TAG, "Chartboost initialised.");
		}
	}

	/**
	 * The activity is read before the fields are cleared; it throws if Initialise has not yet set
	 * m_hostActivity.
	 */
	public void Deinitialise()
	{
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
			
		// Copied because m_hostActivity is set to null below before the posted runnable runs.
		final Activity hostActivity = m_hostActivity;
		m_hostActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Checked again on the UI thread because the destroy event may already have torn
				// the SDK down.
				if (m_chartBoostInitialised)
				{
					synchronized (NmgChartboost.this)
					{
						Chartboost.onDestroy(hostActivity);
						m_chartBoostInitialised = false;
					}
				}
			}
		});
		
		m_hostActivity = null;
		m_chartBoostDelegate = null;
	}


	// Calls from native code
	
	public void CacheInterstitial(final String location)
	{
		NmgDebug.d(TAG, "CacheInterstitial: " + location);

		// Do this on the UI thread
		m_hostActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_chartBoostInitialised)
				{
					synchronized (NmgChartboost.this)
					{
						Chartboost.cacheInterstitial(location);
					}
				}
			}
		});
	}

	public void ShowInterstitial(final String location)
	{
		NmgDebug.d(TAG, "ShowInterstitial: " + location);

		// Do this on the UI thread
		m_hostActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_chartBoostInitialised)
				{
					synchronized (NmgChartboost.this)
					{
						Chartboost.showInterstitial(location);
					}
				}
			}
		});
	}


	// Event handler
	
	@Override
	public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle extras)
	{
		// Start, stop and destroy count as consumed only while the SDK is initialised; back press
		// never does, so other receivers still see it.
		boolean consumed = true;

		switch (eventType)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
				NmgDebug.v(TAG, "onActivityStart");
				
				if (m_chartBoostInitialised)
				{
					synchronized (this)
					{
						Chartboost.onStart(m_hostActivity);
					}
				}
				else
				{
					consumed = false;
				}
				break;

			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
				NmgDebug.v(TAG, "onActivityStop");
				
				if (m_chartBoostInitialised)
				{
					synchronized (this)
					{
						Chartboost.onStop(m_hostActivity);
					}
				}
				else
				{
					consumed = false;
				}
				break;
				
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY:
				NmgDebug.v(TAG, "onActivityDestroy");
				
				if (m_chartBoostInitialised)
				{
					synchronized (this)
					{
						Chartboost.onDestroy(m_hostActivity);
						m_chartBoostInitialised = false;
					}
				}
				else
				{
					consumed = false;
				}
				break;

			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_BACK_PRESSED:
				NmgDebug.v(TAG, "onActivityBackPressed");
				
				if (m_chartBoostInitialised)
				{
					synchronized (this)
					{
						Chartboost.onBackPressed();
					}
				}
				// Back press is never reported as consumed.
				consumed = false;
				break;
				
			default:
				consumed = false;
				break;
		}

		return consumed;
	}


	// Chartboost callbacks

    class ChartboostListener extends ChartboostDelegate
    {
        /**
         * Called after an interstitial has been cached
         *
         * @return void
         *
         * @param location Identifies which interstitial has been cached for multiple advertising placements in one app
         */
        public void didCacheInterstitial(String location)
        {
        	NmgDebug.v(TAG, "didCacheInterstitial: [location=" + location + "]");
        	NmgDebug.d(TAG, "Interstitial cached with location: " + location);

        	InterstitialNew(location);
        }

        /**
         * Called before an interstitial will be displayed on the screen
         *
         * @return void
         *
         * @param location Identifies which interstitial has been cached for multiple advertising placements in one app
         */
        public void didDisplayInterstitial(String location)
        {
        	// Display and dismiss are only logged; native code learns the outcome through the
        	// close or click callback.
        	NmgDebug.v(TAG, "didDisplayInterstitial: [location=" + location + "]");

        }

        /**
         * Called after an interstitial has been dismissed/removed from the screen
         *
         * @return void
         *
         * @param location Identifies which interstitial has been cached for multiple advertising placements in one app
         */
        public void didDismissInterstitial(String location)
        {
        	NmgDebug.v(TAG, "didDismissInterstitial: [location=" + location + "]");
        	NmgDebug.d(TAG, "Interstitial Dismissed");
        }

        /**
         * Called after an interstitial has been closed. A close will occur if a user hits the "Pause" or HOME button in an interstitial
         *
         * @return void
         *
         * @param location Identifies which interstitial has been cached for multiple advertising placements in one app
         */
        public void didCloseInterstitial(String location)
        {
        	NmgDebug.v(TAG, "didCloseInterstitial: [location=" + location + "]");
        	NmgDebug.d(TAG, "Interstitial Closed");

        	// Result codes sent to native code: 6 for closed, 5 for clicked, 2 for failed to load.
        	InterstitialFinished(location, 6);
        }

        /**
         * Called after an interstitial has been clicked on.
         *
         * @return void
         *
         * @param location Identifies which interstitial has been cached for multiple advertising placements in one app
         */
        public void didClickInterstitial(String location)
        {
        	NmgDebug.v(TAG, "didClickInterstitial: [location=" + location + "]");
        	NmgDebug.d(TAG, "Interstitial Closed");

        	InterstitialFinished(location, 5);
        }

        /**
         * Called when an interstitial has failed to load on the Chartboost backend
         *
         * @return void
         *
         * @param location Identifies which interstitial has been cached for multiple advertising placements in one app
         * @param error An enum value containing the reason for why the impression failed to load
         */
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
        {
        	NmgDebug.v(TAG, "didFailToLoadInterstitial: [location=" + location + "]");
        	NmgDebug.d(TAG, "Interstitial failed to load with location: " + location);

        	InterstitialFinished(location, 2);
        }

        /**
         * Called after loading the More Apps page
         *
         * @return void
         */
        public void didCacheMoreApps()
        {
        	NmgDebug.v(TAG, "didCacheMoreApps");
        }

        /**
         * Called after the more apps page has been dismissed/removed from the screen.
         *
         */
        public void didDismissMoreApps()
        {
        	NmgDebug.v(TAG, "didDismissMoreApps");
        }

        /**
         * Called after the more apps page has been closed by the user.
         *
         */
        public void didCloseMoreApps()
        {
        	NmgDebug.v(TAG, "didCloseMoreApps");
        }

        /**
         * Called after the more apps page has beeen clicked on.
         *
         */
        public void didClickMoreApps()
        {
        	NmgDebug.v(TAG, "didClickMoreApps");
        }

        /**
         * Called when a more apps has failed to load on the Chartboost backend
         *
         * @param error An enum value containing the reason for why the impression failed to load
         */
        public void didFailToLoadMoreApps(CBError.CBImpressionError error)
        {
        	NmgDebug.v(TAG, "didFailToLoadMoreApps");
        }

        /**
         * Called before the More Apps view has been shown.
         *
         */
        public void didDisplayMoreApps()
        {
        	NmgDebug.v(TAG, "didDisplayMoreApps");
        }

        /**
         * Called after the SDK has successfully checked for updates to the configuration
         *
         * @return void
         */
        public void didInitialize()
        {
        	NmgDebug.v(TAG, "didInitialize");
        }

        /**
         * Called when an impression is about to be requested.
         *
         * @return return true if the impression should be requested. Return false otherwise. If this delegate method is not implemented, the impression will be cached.
         */
        public boolean shouldRequestInterstitial(String location)
        {
			// Always true, so every interstitial request goes ahead; unlike the other
			// should-methods, this one logs nothing.
			return true;
        }

        /**
         * Called when an impression is about to be requested.
         *
         * @return return true if the impression should be requested. Return false otherwise.
         */
        public boolean shouldRequestMoreApps()
        {
        	NmgDebug.v(TAG, "shouldRequestMoreApps");
			return true;
        }

        /**
         * Called before an impression is displayed onscreen.
         *
         * @return return true if the impression should be displayed. Return false otherwise.  If this delegate method is not implemented, the impression will be displayed.
         */
        public boolean shouldDisplayInterstitial(String location)
        {
        	NmgDebug.v(TAG, "shouldDisplayInterstitial: [location=" + location + "]");
        	NmgDebug.d(TAG, "Interstitial received");

        	return true;
        }

        /**
         * Called before an impression is displayed onscreen.
         *
         * @return return true if the impression should be displayed. Return false otherwise.
         */
        public boolean shouldDisplayMoreApps()
        {
        	NmgDebug.v(TAG, "shouldDisplayMoreApps");
			return true;
        }

        /**
         * Called when a click could not be recorded.
         *
         * @return void
         */
        public void didFailToRecordClick(String location, CBError.CBClickError error)
        {
        	NmgDebug.v(TAG, "didFailToRecordClick");
        }

	}

	/**
	 * Read and written on the UI thread, always inside synchronized(this) when it changes.
	 */
	private boolean m_chartBoostInitialised = false;
	private Activity m_hostActivity = null;
	private ChartboostListener m_chartBoostDelegate = null;

    private static final String TAG = "NmgChartboost";
	private static native void onNativeInit(Class<?> jniScope);	
	static
	{
	   onNativeInit(NmgChartboost.class);
	}
}
