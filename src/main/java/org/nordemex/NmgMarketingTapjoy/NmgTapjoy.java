/*
 * Bridges the Tapjoy Android SDK to native code. Initialise connects the SDK on the UI thread.
 * RequestContent loads a placement for a location name and caches it, and ShowContent displays a
 * cached placement once its content is ready. SDK callbacks arrive on inner listener classes,
 * which forward placement readiness, completion and earned currency to static native methods.
 * Initialise must run before the other calls, since it stores the host activity and creates the
 * listeners and the placement map; Deinitialise unregisters from activity events and drops all of
 * that state.
 */
package org.nordemex.NmgMarketingTapjoy;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJEarnedCurrencyListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJVideoListener;
import com.tapjoy.TJViewListener;
import com.tapjoy.Tapjoy;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;

//==========================================================================
//==========================================================================
//    NmgTapjoy
//==========================================================================
//==========================================================================
public class NmgTapjoy implements NmgActivityEventsReceiver
{

  /**
   * Log tag; Initialise also checks it with NmgDebug.isLoggable to decide whether the SDK logs
   * verbosely.
   */
  private static final String TAG = "NmgTapjoy";
  //======================================================================
  //  Members.
  //======================================================================
  private Activity m_hostActivity;
  //----------------------------------------------------------------------
  private TapJoyConnectionListener m_connectionListener;
  /**
   * Non-null only between Initialise and Deinitialise; onConnectSuccess hands it to the SDK as the
   * global view listener.
   */
  private TapjoyViewListener m_viewListener;
  /**
   * One shared listener is passed to every TJPlacement created by RequestContent, so its callbacks
   * tell placements apart by getName().
   */
  private TapjoyPlacementListener m_placementListener;
  private TapjoyVideoListener m_videoListener;
  private TapjoyEarnedCurrencyListener m_earnedListener;
  /**
   * Maps a location name to the last placement requested for it; a repeated request for the same
   * name replaces the earlier entry.
   */
  private Map <String,TJPlacement> m_cachedLocations;


  //======================================================================
  //  Constructors.
  //======================================================================
  public NmgTapjoy()
  {
    // Everything stays null until Initialise, so RequestContent, SetUserID and ShowContent must
    // not be called before it.
    m_hostActivity = null;
    m_connectionListener = null;
    m_cachedLocations = null;
    m_viewListener = null;
    m_placementListener = null;
    m_videoListener = null;
    m_earnedListener = null;
  }

  //======================================================================
  //  Deinitialisation.
  //======================================================================
  public void Deinitialise()
  {
    // Unregistering first stops further start and stop events from reaching the SDK through this
    // object.
    NmgActivityEventsBroadcast.UnregisterEventsListener(this);
    if(m_cachedLocations != null)
    {
      // Clearing drops the cached placements so they can no longer be shown.
      m_cachedLocations.clear();
      m_cachedLocations = null;
    }
    m_viewListener = null;
    m_connectionListener = null;
    m_placementListener = null;
    m_videoListener = null;
    m_earnedListener =  null;
    m_hostActivity = null;
  }

  //======================================================================
  //  Initialisation.
  //======================================================================
  public void Initialise(final Activity activity, final String sdkKey)
  {
    // Setup must run on the main thread; from any other thread the call re-posts itself to the UI
    // thread and returns, so the fields are not yet set when it returns.
    if (Looper.getMainLooper().getThread() != Thread.currentThread())
    {
      activity.runOnUiThread(new Runnable()
      {
        public void run()
        {
          Initialise(activity, sdkKey);
        }
      });
    }
    else
    {
      // Stored first, because the runnables in RequestContent, SetUserID and ShowContent post
      // through this activity.
      m_hostActivity = activity;
      // Synchronized because RequestContent writes from the UI thread while ShowContent reads on
      // the caller's thread.
      m_cachedLocations = Collections.synchronizedMap(new HashMap<String,TJPlacement>());
      m_connectionListener = new TapJoyConnectionListener();
      m_viewListener = new TapjoyViewListener();
      m_placementListener = new TapjoyPlacementListener();
      m_videoListener = new TapjoyVideoListener(); 
      m_earnedListener = new TapjoyEarnedCurrencyListener();
      // Listen for the activity start and stop events.
      NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP);
      try
      {
        // Option names and string values passed straight to Tapjoy.connect.
        Hashtable<String,String> flags = new Hashtable<String,String>();
        
        // Every provider except Google Play disables the advertising ID check.
        if(NmgMarketplace.GetCurrentProvider() != NmgMarketplace.MarketProvider.GOOGLE_PLAY)
        {
          flags.put("TJC_OPTION_DISABLE_ADVERTISING_ID_CHECK", "true");
        }
        // SDK logging follows this class's verbose log setting.
        if (NmgDebug.isLoggable(TAG, Log.VERBOSE))
          flags.put("TJC_OPTION_ENABLE_LOGGING", "true");
        else
          flags.put("TJC_OPTION_ENABLE_LOGGING", "false");
        // The application context is passed rather than the activity; connect reports its result
        // later through m_connectionListener.
        Tapjoy.connect(activity.getApplicationContext(), sdkKey, flags, m_connectionListener);
        // Uses the same verbose check as the TJC_OPTION_ENABLE_LOGGING flag, so the two settings
        // agree.
        Tapjoy.setDebugEnabled(NmgDebug.isLoggable(TAG, Log.VERBOSE));
        
      }
      catch (Exception e)
      {
        // A thrown exception is only logged, so no native notification is sent and SetInitialised
        // never runs for this attempt.
        NmgDebug.e(TAG, "Failed initialising Tapjoy.", e);
      }
    }
  }

  /**
   * Creates and requests a new placement each call; the result comes back through
   * TapjoyPlacementListener as onContentReady, onRequestSuccess or onRequestFailure.
   */
  public void RequestContent(final String location)
  {
    NmgDebug.d(TAG, "ShowOffers"); 
    m_hostActivity.runOnUiThread(new Runnable()
    {

      public void run()
      {
        // Built on the UI thread with the shared placement listener, so the callbacks report this
        // location's name.
        TJPlacement tjPlacement = new TJPlacement(m_hostActivity, location, m_placementListener);
        tjPlacement.requestContent();
        // Cached after requestContent, so ShowContent can find it even before the content is
        // ready; it then checks readiness itself.
        m_cachedLocations.put(location, tjPlacement);
      }
    });
  }

  /**
   * Returns at once; the ID is applied later on the UI thread.
   */
  public void SetUserID(final String userID)
  {
    NmgDebug.d(TAG, "SetUserID: "+userID); 
    m_hostActivity.runOnUiThread(new Runnable()
    {
      public void run()
      {
        // A failure inside the posted runnable cannot reach the caller, so it is only logged.
        try
        {
          Tapjoy.setUserID(userID);
        }
        catch (Exception e)
        {
          NmgDebug.e(TAG, "Failed setUserID Tapjoy.", e);
        }
      }
    });
  }
  
  
  /**
   * Does nothing but log a warning when the location was never requested or its content is not
   * ready yet.
   */
  public void ShowContent(final String location)
  {
    NmgDebug.d(TAG, "ShowContent"); 
    // Looked up on the caller's thread; only the showContent call is moved to the UI thread.
    final TJPlacement cachedPlacement = m_cachedLocations.get(location);
    
    // Example: after RequestContent but before onContentReady, isContentReady() is false, so
    // nothing is shown.
    if (cachedPlacement == null || !cachedPlacement.isContentReady())
    {
      NmgDebug.w(TAG, "Failed to display content, not displayable.");
    }
    else
    {
      m_hostActivity.runOnUiThread(new Runnable() {
        public void run()
        {
          cachedPlacement.showContent();
        }
      });
    }
  }


  /**
   * Called by NmgActivityEventsBroadcast for the start and stop events registered in Initialise.
   */
  @Override
  public boolean handleActivityEvents(int event, Activity activity, Intent intent, Bundle extras)
  {
    // Forwards lifecycle changes to the SDK's onActivityStart and onActivityStop; any other event
    // is ignored.
    switch(event)
    {
      case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
        Tapjoy.onActivityStart(activity);
        break;
      case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
        Tapjoy.onActivityStop(activity);
        break;
    }
    
    // Returns false whatever the event, including the start and stop that were handled.
    return false;
  }


    
  /**
   * Inner, non-static class so it can reach the outer listener fields when the connection
   * succeeds.
   */
  class TapJoyConnectionListener implements TJConnectListener
  {
    //======================================================================
    //  Constants.
    //======================================================================
    
    private static final String TAG = "NmgTapjoy.TapJoyConnectionListener";

    //======================================================================
    //  Constructors.
    //======================================================================
    TapJoyConnectionListener()
    {
    }

    //======================================================================
    //  Inherited events implementation.
    //======================================================================
    public void onConnectFailure()
    {
      NmgDebug.v(TAG, "onConnectFailure");
      NmgDebug.e(TAG, "Tapjoy initialisation failed.");
    }

    /**
     * Listeners are installed only after a successful connect, and native code learns of readiness
     * only after that.
     */
    public void onConnectSuccess()
    {
      NmgDebug.v(TAG, "onConnectSuccess");
      Tapjoy.setTapjoyViewListener(m_viewListener);
      Tapjoy.setVideoListener(m_videoListener);
      Tapjoy.setEarnedCurrencyListener(m_earnedListener);
      // Static native call; it carries no state, so the native side is told only that the
      // connection succeeded.
      SetInitialised();
      NmgDebug.i(TAG, "Tapjoy initialised.");
    }
  }
  
  /**
   * Turns placement callbacks into native interstitial notifications keyed by placement name.
   */
  class TapjoyPlacementListener implements TJPlacementListener
  {
    //======================================================================
    //  Constants.
    //======================================================================
    
    private static final String TAG = "NmgTapjoy.TapjoyPlacementListener";

    //======================================================================
    //  Constructors.
    //======================================================================
    TapjoyPlacementListener()
    {
    }

    //======================================================================
    //  Inherited events implementation.
    //======================================================================

    @Override
    public void onContentDismiss(TJPlacement placement)
    {
      // The name passed on is the location string given to RequestContent.
      NmgDebug.v(TAG, "onContentDismiss: [placement "+placement.getName()+"]");
      // Finish reason 6: content was seen.
      InterstitialFinished(placement.getName(), 6);
    }

    /**
     * Native code is told the content can be shown, which is when a ShowContent call for this
     * location will succeed.
     */
    @Override
    public void onContentReady(TJPlacement placement)
    {
      NmgDebug.v(TAG, "onContentReady: [placement "+placement.getName()+"]");
      InterstitialNew(placement.getName());
    }

    @Override
    public void onContentShow(TJPlacement placement)
    {
      NmgDebug.v(TAG, "onContentShow: [placement "+placement.getName()+"]");
    }

    @Override
    public void onPurchaseRequest(TJPlacement placement, TJActionRequest request, String productId)
    {
      NmgDebug.v(TAG, "onPurchaseRequest: [placement "+placement.getName()+"]");
    }

    @Override
    public void onRequestFailure(TJPlacement placement, TJError error)
    {
      NmgDebug.v(TAG, "onRequestFailure: [placement "+placement.getName()+"]");
      // Finish reason 2: failure.
      InterstitialFinished(placement.getName(), 2);
    }

    @Override
    public void onRequestSuccess(TJPlacement placement)
    {
      NmgDebug.v(TAG, "onRequestSuccess: [placement "+placement.getName()+"]");
      // A successful request with no content ends the interstitial with the same failure code as
      // onRequestFailure.
      if(!placement.isContentAvailable())
      {
        InterstitialFinished(placement.getName(), 2);
      }
    }

    @Override
    public void onRewardRequest(TJPlacement placement, TJActionRequest request, String itemId, int quantity)
    {
      NmgDebug.v(TAG, "onRewardRequest: [placement "+placement.getName()+"]");
    }
  }
  
  /**
   * Relays currency earned through the SDK straight to native code with its name and amount.
   */
  class TapjoyEarnedCurrencyListener implements TJEarnedCurrencyListener
  {
    //======================================================================
    //  Constants.
    //======================================================================
    
    private static final String TAG = "NmgTapjoy.TapjoyEarnedCurrencyListener";

    //======================================================================
    //  Constructors.
    //======================================================================
    TapjoyEarnedCurrencyListener()
    {
    }

    //======================================================================
    //  Inherited events implementation.
    //======================================================================
    @Override
    public void onEarnedCurrency(String currencyName, int amount)
    {
      NmgDebug.v(TAG, "onEarnedCurrency: [currencyName "+currencyName+" amount "+amount+"]");
      EarnedCurrency(currencyName, amount);      
    }
  }
  
  /**
   * Video callbacks are only logged; nothing is passed on to native code.
   */
  class TapjoyVideoListener implements TJVideoListener
  {
    //======================================================================
    //  Constants.
    //======================================================================
    
    private static final String TAG = "NmgTapjoy.TapjoyVideoListener";

    //======================================================================
    //  Constructors.
    //======================================================================
    TapjoyVideoListener()
    {
    }

    //======================================================================
    //  Inherited events implementation.
    //======================================================================
    @Override
    public void onVideoComplete() 
    {
      NmgDebug.v(TAG, "onVideoComplete");
    }

    @Override
    public void onVideoError(int statusCode) 
    { 
      NmgDebug.v(TAG, "onVideoError: [statusCode"+statusCode+"]");
    }

    @Override
    public void onVideoStart() 
    {
      NmgDebug.v(TAG, "onVideoStart");
    }
  }
  
  /**
   * View open and close callbacks are only logged; viewType is reported as received.
   */
  class TapjoyViewListener implements TJViewListener
  {
    //======================================================================
    //  Constants.
    //======================================================================
    
    private static final String TAG = "NmgTapjoy.TapjoyViewListener";

    //======================================================================
    //  Constructors.
    //======================================================================
    TapjoyViewListener()
    {
    }

    //======================================================================
    //  Inherited events implementation.
    //======================================================================

    @Override
    public void onViewDidClose(int viewType)
    {
      NmgDebug.v(TAG, "onViewDidClose: [viewType"+viewType+"]");
      
    }

    @Override
    public void onViewDidOpen(int viewType)
    {
      NmgDebug.v(TAG, "onViewDidOpen: [viewType"+viewType+"]");
      
    }

    @Override
    public void onViewWillClose(int viewType)
    {
      NmgDebug.v(TAG, "onViewWillClose: [viewType"+viewType+"]");
    }

    @Override
    public void onViewWillOpen(int viewType)
    {
      NmgDebug.v(TAG, "onViewWillOpen: [viewType"+viewType+"]");
    }
  }

  //======================================================================
  // Native method declarations
  //======================================================================  
  private static native void onNativeInit(Class<?> clazz);
  /**
   * Static natives, so the inner listener classes call them with no instance; native code gets no
   * reference to this object.
   */
  public static native void SetInitialised();
  public static native void InterstitialNew(String location);
  public static native void InterstitialDismiss(String location);  
  /**
   * The result code comes from the placement listener: 6 on dismiss, 2 on failure or on a request
   * with no content.
   */
  public static native void InterstitialFinished(String location, int result);
  public static native void EarnedCurrency(String currencyName, int amount);
  
  /**
   * Runs once when the class loads and passes the class object to native code before any instance
   * exists.
   */
  static
  {
    onNativeInit(NmgTapjoy.class);
  }  

}; // NmgTapjoy.
