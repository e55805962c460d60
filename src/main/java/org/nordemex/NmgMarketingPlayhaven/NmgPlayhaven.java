package org.nordemex.NmgMarketingPlayhaven;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.playhaven.android.Placement;
import com.playhaven.android.PlacementListener;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Reward;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.req.RequestListener;
import com.playhaven.android.view.FullScreen;
import com.playhaven.android.view.PlayHavenListener;
import com.playhaven.android.view.PlayHavenView;
import com.playhaven.android.view.Windowed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;
import org.nordemex.NmgSystem.NmgMarketplaceGooglePlay;

/**
Marketing class using PlayHaven as a service provider.
**/
public class NmgPlayhaven implements PlacementListener, NmgActivityEventsReceiver
{

	// Constants
	private static final String TAG = "NmgPlayhaven";
	
	// Members
	private Activity m_hostActivity = null;
	private Map<String, Placement> m_cachedLocations = null;
	private Windowed m_currentWindowedDialog = null;

	// API Definitions
	public static native void SetInitialised();					// Advises that PlayHaven has been initialised
	public static native void InterstitialNew(String _id);
	public static native void InterstitialFinished(String _id, int _result);
	public static native void InterstitialDismiss(String _id);
	private static native void onNativeInit(Class<?> _class);

	// Events
	static
	{
		onNativeInit(NmgPlayhaven.class);
	}

	/**
	 * Requests the content from the provided location, this caches the content without displaying it.
	 * The interstitial will then be displayed at a later time using ShowInterstitial()
	 *
	 * @param _location the location (id) of placement the location in the app, such as the main menu or store
	 */
	public void ContentRequest(final String _location)
	{
		boolean isUIThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (!isUIThread)
		{
			// Every public entry point runs on the UI thread. Calling from another thread before
			// Initialise has finished throws, because the host activity is still null.
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					ContentRequest(_location);
				}
			});
		}
		else
		{
			NmgDebug.d(TAG, "ContentRequest: [location=" + _location + "]");
			try
			{
				// Create new placement
				Placement placement = new Placement(_location);
				placement.setListener(this);
				placement.preload(m_hostActivity);
				// The placement is stored only after preload returns without throwing. Load
				// results still arrive later, through contentLoaded or contentFailed.
				m_cachedLocations.put(_location, placement);
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Failed requesting Playhaven content.", e);
			}
		}
	}

	/**
	 * Deinitialises PlayHaven 
	 */
	public void Deinitialise()
	{
		// Remove events listener
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		
		// deallocate
		if (m_cachedLocations != null)
		{
			// The placements are dropped without their listeners being cleared. Any further calls
			// that use the map throw until Initialise runs again, and those are caught and logged.
			m_cachedLocations.clear();
			m_cachedLocations = null;
		}
		m_currentWindowedDialog = null;
		m_hostActivity = null;
	}

	/**
	 * Initialise PlayHaven 
	 */
	public void Initialise(final Activity _activity, final String _token, final String _secret)
	{
		boolean isUIThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (!isUIThread)
		{
			_activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Initialise posts itself using the activity it was given, because
					// m_hostActivity is not set yet.
					Initialise(_activity, _token, _secret);
				}
			});
		}
		else
		{
			m_hostActivity = _activity;
			m_currentWindowedDialog = null;
			// Each initialise starts a fresh cache and drops any placements requested before it.
			m_cachedLocations = new HashMap<String, Placement>();

			// Register for activity result and pause events callback
			NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE);
	
			try
			{
				// Configure PlayHaven (the GCM sender id is only passed on Google Play)
				String senderId = null;
				// Google Play is the only case where a sender id is passed; every other provider
				// passes null.
				if (NmgMarketplace.GetCurrentProvider() == NmgMarketplace.MarketProvider.GOOGLE_PLAY)
				{
					senderId = NmgMarketplaceGooglePlay.UnobfuscatedGcmAppId();
				}
				// The token and secret go straight to the SDK, and PlayHaven's own log level
				// follows this class's log level.
				PlayHaven.configure(_activity, _token, _secret, senderId);

				// Set PlayHaven debug level
				boolean debugActive = NmgDebug.isLoggable(TAG, android.util.Log.VERBOSE);
				if (debugActive == true)
				{
					PlayHaven.setLogLevel(android.util.Log.VERBOSE);
				}
				else
				{
					PlayHaven.setLogLevel(android.util.Log.ERROR);
				}

				// Notify PlayHaven that an app open event occurred
				OpenRequest request = new OpenRequest();
				request.setResponseHandler(new RequestListener()
				{
					public void handleResponse(Context _context, PlayHavenException _exception)
					{
						// Server call failed
						NmgDebug.e(TAG, "Playhaven initialisation failed. Invalid response.", _exception);
					}

					public void handleResponse(Context _context, String _openRequestResponse)
					{
						// If we got here, we should be good to go
						SetInitialised();
						NmgDebug.i(TAG, "Playhaven initialised.");
					}
				});
				request.send(m_hostActivity);
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Initialise request failed.", e);
			}
		}
	}

	/**
	 * Displays the PlayHaven interstitial dialog (if an interstitial has been preloaded).
	 *
	 * @param _location the location (id) of placement the location in the app, such as the main menu or store
	 */
	public void ShowInterstitial(final String _location)
	{
		boolean isUIThread = Looper.getMainLooper().getThread() == Thread.currentThread();
		if (!isUIThread)
		{
			m_hostActivity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					ShowInterstitial(_location);
				}
			});
		}
		else
		{
			NmgDebug.d(TAG, "ShowInterstitial: [location=" + _location + "]");
			try
			{
				// See if content for this location has been requested
				final Placement cachedPlacement = m_cachedLocations.get(_location);
				// A placement that has not finished loading is logged and skipped. Nothing is
				// reported to native code, so no Finished callback follows.
				if ((cachedPlacement != null) && (cachedPlacement.isDisplayable() == true))
				{
					if (cachedPlacement.isFullscreenCompatible())
					{
						// Display the full-screen interstitial
						NmgDebug.d(TAG, "Displaying full-screen placement.");
						Intent displayIntent = FullScreen.createIntent(m_hostActivity, cachedPlacement.getPlacementTag(), 0);
						// The request code 44546 must match the check in handleActivityEvents, or
						// the result of this activity is never routed back into contentDismissed
						// or contentFailed.
						m_hostActivity.startActivityForResult(displayIntent, 44546);
					}
					else
					{
						// Display the dialog based interstitial
						NmgDebug.d(TAG, "Displaying dialog placement.");
						// The windowed view forwards dismiss and failure to the placement's
						// listener, which is this object. That way both display paths report
						// through the same handlers.
						m_currentWindowedDialog = new Windowed(m_hostActivity, cachedPlacement.getPlacementTag(), new PlayHavenListener()
						{
							public void viewDismissed(PlayHavenView _phView, PlayHavenView.DismissType _type, Bundle _data)
							{
								NmgDebug.v(TAG, "viewDismissed");
								cachedPlacement.getListener().contentDismissed(cachedPlacement, _type, _data);
							}

							public void viewFailed(PlayHavenView _phView, PlayHavenException _failure)
							{
								NmgDebug.v(TAG, "viewFailed");
								cachedPlacement.getListener().contentFailed(cachedPlacement, _failure);
							}
						});
						m_currentWindowedDialog.show();
					}
				}
				else
				{
					// The content is not ready for display
					NmgDebug.w(TAG, "Failed to display interstitial. Content not displayable.");
				}
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Failed to display interstitial.", e);
			}
		}
	}

	/**
	 * Occurs right before a displayed PlayHaven Content Unit view is dismissed.
	 * 
	 * @param _placement The placement which It was dismissed from
	 * @param _dismissType The way which it was dimissed (by user, tapping outside, Back key, etc)
	 * @param _data Extra data of the dismissal, only logged
	 */
	public void contentDismissed(Placement _placement, PlayHavenView.DismissType _dismissType, Bundle _data)
	{
		NmgDebug.v(TAG, "contentDismissed: [placementTag=" + _placement.getPlacementTag() + ", dismissType=" + _dismissType + ", data=" + _data + "]");
		// Result codes: 6 means closed with no action, 2 means failure, and 5 means the user
		// acted. BackButton sends only a dismiss, so no Finished result follows for it.
		switch (_dismissType)
		{
			case Emergency:
			case NoThanks:
				// User closed the interstitial, no rewards
				InterstitialFinished(_placement.getPlacementTag(), 6);
				break;
			case SelfClose:
				// The interstitial closed itself, reported as a failure
				InterstitialFinished(_placement.getPlacementTag(), 2);
				break;
			case Reward:
			case Purchase:
			case Launch:
			case OptIn:
				// User acted on the interstitial
				InterstitialFinished(_placement.getPlacementTag(), 5);
				break;
			case BackButton:
				// User pressed the back button, notify the dismiss but do not call Finished
				InterstitialDismiss(_placement.getPlacementTag());
				break;
			default:
				NmgDebug.e(TAG, "Unknown dismiss type! " + _dismissType);
				break;
		}
	}

	/**
	 * Notifies the publisher that content for the given placement has failed to load.
	 * @param _placement The placement for which the content failed
	 * @param _exception The exception representing the error
	 */
	public void contentFailed(Placement _placement, PlayHavenException _exception)
	{
		NmgDebug.v(TAG, "contentFailed: [placementTag=" + _placement.getPlacementTag() + "]", _exception);
		InterstitialFinished(_placement.getPlacementTag(), 2);
	}

	/**
	 * Notifies the publisher that content for the given placement has loaded and is ready.
	 * @param _placement The placement for which the content loaded
	 */
	public void contentLoaded(Placement _placement)
	{
		NmgDebug.v(TAG, "contentLoaded: [placementTag=" + _placement.getPlacementTag() + "]");

		// Notify the host that content is available for this location
		InterstitialNew(_placement.getPlacementTag());
	}

	/**
	 * Activity lifecycle events handler. We need these event callbacks for PlayHaven
	 * @param _eventType The type of event to handle (an event definition from the ActivityEventsBroadcast class)
	 * @param _activity The activity being recieved in this call
	 * @param _intent The intent data relevant to this event (if any)
	 * @param _eventParams An opaque structure for event specific data/params
	 */
	public boolean handleActivityEvents(int _eventType, Activity _activity, Intent _intent, Bundle _eventParams)
	{
		boolean eventHandled = false;
		
		switch (_eventType)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
				{
					// Unpack the activity information
					int requestCode = _eventParams.getInt("requestCode");
					int resultCode = _eventParams.getInt("resultCode");
		
					// Debug
					NmgDebug.v(TAG, "onActivityResult [requestCode=" + requestCode + ", resultCode=" + resultCode + "]");
		
					// See if this is from a PlayHaven initiated request
					if ((requestCode  == 44546) && (_intent != null))
					{
						// Assume there was an error and sort it out based on return code
						Bundle phData = _intent.getExtras();
						// This assumes a non-null extras bundle whenever the intent is non-null. A
						// missing bundle throws here, because nothing catches the exception.
						Bundle data = phData.getBundle("data");
						Placement placement = ((Placement)phData.get("placement"));
						PlayHavenView.DismissType dismissType = ((PlayHavenView.DismissType)phData.get("dismissType"));
						PlayHavenException exception = ((PlayHavenException)phData.get("exception"));
						String placementId = phData.getString("placementTag");
						
						NmgDebug.v(TAG, "Location: " + placementId + ", dismissType: " + dismissType);
		
						// A result without a placement reports nothing to native code, but it
						// still counts as handled.
						if (placement != null)
						{
							// Any result other than RESULT_OK, including a cancel, is treated as a
							// failure and reported with code 2.
							if (resultCode == Activity.RESULT_OK)
							{
								contentDismissed(placement, dismissType, data);
							}
							else
							{
								contentFailed(placement, exception);
							}
						}
						
						// If any rewards were collected, notify the debug
						if (data != null)
						{
							ArrayList<Reward> rewards = data.getParcelableArrayList("data.reward");
							// A data bundle without a reward list (closed without a reward) logs nothing.
							if (rewards != null)
							{
								for (Reward reward : rewards)
								{
									NmgDebug.v(TAG, "Reward Collected: " + String.valueOf(reward));
								}
							}
						}

						// Mark the event handled
						eventHandled = true;
					}
				}
				break;
		
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_PAUSE:
				{
					NmgDebug.v(TAG, "onActivityPause");
					
					// See if there is a windowed dialog currently being displayed
					if ((m_currentWindowedDialog != null) && (m_currentWindowedDialog.isShowing()))
					{
						// The dialog is dismissed on pause so that it does not outlive the
						// activity's visible state. This path does not report any result to native
						// code.
						m_currentWindowedDialog.dismiss();
					}
				}
				break;

			default:
				break;
		}
		return eventHandled;
	}

}
