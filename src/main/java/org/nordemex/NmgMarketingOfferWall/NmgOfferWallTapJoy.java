/*
 * Connects native code to the Tapjoy offer wall. Initialise stores the host activity and registers
 * for pause and resume events. It then posts a UI-thread task that sets logging, requests a
 * connection and installs a view notifier. A successful connection calls native SetInitialised.
 * ShowOffers records its offer id in a static field, and the view-close callback passes that id
 * back to native code. Pause and resume are forwarded to Tapjoy. SetUserID and ShowOffers use the
 * stored activity, so they need Initialise first and cannot be used after Deinitialise.
 */
package org.nordemex.NmgMarketingOfferWall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tapjoy.TapjoyConnect;
import com.tapjoy.TapjoyConnectNotifier;
import com.tapjoy.TapjoyLog;
import com.tapjoy.TapjoyOffersNotifier;
import com.tapjoy.TapjoyViewNotifier;

import java.util.Hashtable;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;
import org.nordemex.NmgSystem.NmgPopupView;

//-----------------------------------------------------------------

public class NmgOfferWallTapJoy implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgOfferWallTapJoy";
	private Activity m_hostActivity = null;
	/**
	 * Static, so it is shared by every instance. It is -1 until ShowOffers runs, and a later
	 * ShowOffers overwrites an earlier id.
	 */
	private static int s_currentOfferID = -1;

	//-----------------------------------------------------------------

	static
	{
		// Runs once, at class load, giving the class to native code before any instance exists.
		onNativeInit(NmgOfferWallTapJoy.class);
	}

	//-----------------------------------------------------------------

	public NmgOfferWallTapJoy ()
	{
	}

	//-----------------------------------------------------------------

	public void Initialise (final Activity activity, final String tapJoyAppId, final String tapjoySecretKey)
	{
		m_hostActivity = activity;
		
		// Register for activity events (pause and resume).
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME);
		
		// The event registration above happens right away on the caller's thread; only the Tapjoy
		// setup is posted to the UI thread.
		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					//initialise
					TapjoyLog.enableLogging(NmgDebug.isLoggable(TAG, Log.VERBOSE));
					TapjoyConnect.enableLogging(NmgDebug.isLoggable(TAG, Log.VERBOSE));

					Hashtable<String, String> connectFlags = new Hashtable<String, String>();
					// The advertising ID check is kept only when the current marketplace provider
					// is Google Play; for every other provider it is disabled.
					if(NmgMarketplace.GetCurrentProvider() != NmgMarketplace.MarketProvider.GOOGLE_PLAY)
					{
						connectFlags.put("disable_advertising_id_check", "true");
					}
					// The connection result comes back asynchronously through the listener. Only
					// connectSuccess informs the native side.
					TapjoyConnect.requestTapjoyConnect(activity.getApplicationContext(), tapJoyAppId, tapjoySecretKey, connectFlags,
							new OfferWallTapJoyConnectionListener());

					//setup OfferWall monitoring
					TapjoyConnect.getTapjoyConnectInstance().setTapjoyViewNotifier(new OfferWallTapViewListener());
				}
				catch (Exception ex)
				{
					// Any failure in the posted setup is only logged. The event registration made
					// earlier stays in place.
					NmgDebug.e(TAG, "Failed initialising Tapjoy.", ex);
				}
			}
		});
	}

	//-----------------------------------------------------------------

	public void SetUserID (final String userID)
	{
		NmgDebug.d(TAG, "SetUserID: " + userID);

		// When called off the UI thread, this is queued behind Initialise's setup task on the same
		// activity.
		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
				}
				catch (Exception ex)
				{
					NmgDebug.e(TAG, "Failed setUserID Tapjoy.", ex);
				}
			}
		});
	}

	//-----------------------------------------------------------------

	public void Deinitialise (Activity activity)
	{
		//unregister events
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);

		// Once the activity is cleared, Initialise has to run again before SetUserID or
		// ShowOffers.
		m_hostActivity = null;
	}

	//-----------------------------------------------------------------

	public void ShowOffers (final int offerID)
	{
		NmgDebug.d(TAG, "ShowOffers");

		m_hostActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{	
				TapjoyConnect.getTapjoyConnectInstance().showOffers(
				new TapjoyOffersNotifier()
				{
					@Override
					public void getOffersResponse()
					{
						NmgDebug.v(TAG, "Got offers response");
					}
				
					@Override
					public void getOffersResponseFailed(final String err)
					{
						NmgDebug.w(TAG, "Offers response failed: " + err);
						// Present error message, unless Deinitialise has already dropped the activity
						final Activity activity = m_hostActivity;
						if (activity != null)
						{
							NmgPopupView.DisplayPopupView(activity, "TapJoy", err, activity.getString(android.R.string.ok), "", "");
						}
					}
				});
				
				// Set on the UI thread after showOffers is issued; viewDidClose later reports this
				// value.
				s_currentOfferID = offerID;
			}			
		});
	}

	//-----------------------------------------------------------------
	
	@Override
	public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle savedInstanceState) 
	{
		// Stays false on every path, so false is returned even for the pause and resume events
		// that are acted on.
		boolean event_handled = false;

		// Only resume and pause are handled; other event types are ignored.
		switch(eventType)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME:
			{
				NmgDebug.v(TAG, "onActivityResume");

				try
				{
					// Exceptions thrown by Tapjoy here, such as before a connection exists, are
					// logged and do not reach the broadcaster.
					TapjoyConnect.getTapjoyConnectInstance().appResume();
				}
				catch(Exception ex)
				{
					NmgDebug.e(TAG, "Failed informing TapJoy of application resume.", ex);
				}
				
				break;
			}
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE:
			{
				NmgDebug.v(TAG, "onActivityPause");
				
				try
				{
					// Failures are logged the same way as for resume.
					TapjoyConnect.getTapjoyConnectInstance().appPause();
				}
				catch(Exception ex)
				{
					NmgDebug.e(TAG, "Failed informing TapJoy of application pause.", ex);
				}
				
				break;
			}
		}

		return event_handled;
	}

	//-----------------------------------------------------------------
	
	private static native void onNativeInit(Class c);
	
	public static native void SetInitialised();

	public static native void ViewClosedCallback(int offerId);
	
	//-----------------------------------------------------------------
	
	class OfferWallTapJoyConnectionListener implements TapjoyConnectNotifier
	{
		private static final String TAG = "NmgOfferWallTapJoy.OfferWallTapJoyConnectionListener";
		
		public void connectSuccess()
		{
			NmgDebug.v(TAG, "connectSuccess");

			// Runs on whatever thread Tapjoy uses for the callback, not necessarily the UI thread.
			SetInitialised();

			NmgDebug.i(TAG, "TapJoy initialised.");
		}
		
		public void connectFail() 
		{
			NmgDebug.v(TAG, "connectFail");
			// On failure nothing is reported to native code, so the native side is never told the
			// connection was made.
			NmgDebug.e(TAG, "TapJoy initialisation failed.");
		}
	}

	//-----------------------------------------------------------------

	class OfferWallTapViewListener implements TapjoyViewNotifier
	{
		private static final String TAG = "NmgOfferWallTapJoy.OfferWallTapViewListener";
		
		public void viewDidClose(int viewType)
		{
			NmgDebug.v(TAG, "viewDidClose: [viewType" + viewType + "]");

			// The viewType is not checked, so any view that closes reports the last recorded offer
			// id. If ShowOffers has not run yet, that id is -1.
			ViewClosedCallback(s_currentOfferID);
		}
		
		public void viewDidOpen(int viewType)
		{
			NmgDebug.v(TAG, "viewDidOpen: [viewType" + viewType + "]");
		}
		
		public void viewWillClose(int viewType)
		{
			NmgDebug.v(TAG, "viewWillClose: [viewType" + viewType + "]");
		}
		
		public void viewWillOpen(int viewType)
		{
			NmgDebug.v(TAG, "viewWillOpen: [viewType" + viewType + "]");
		}
	}
}
