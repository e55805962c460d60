/*
 * Connects a native game layer to the MeldelixAdsManager ad SDK on Android. Native code asks for
 * interstitial, prestitial and rewarded ads by a global ad name and an SDK slot name, and hears
 * back through the static native callbacks InterstitialNew and InterstitialFinished. The expected
 * order is Initialise with the host activity, optionally SetStagingServer, then
 * SetServerParameters to start the SDK once, then SetFacebookParameters and the Fetch and Display
 * calls. Each Fetch or Display call reposts itself onto the UI thread and keeps at most one live
 * ad per slot name in a per-type map; every delegate callback other than load success destroys and
 * removes that ad, so the slot can be fetched again. Incentivized credits reach ZadeDelegate,
 * which completes them with the SDK and retries failures against a per-slot retry budget.
 */
package org.nordemex.NmgMarketingZade;

import android.app.Activity;
import android.os.Looper;

import com.meldelix.sdk.mobileads.AdsDelegate;
import com.meldelix.sdk.mobileads.InterstitialAd;
import com.meldelix.sdk.mobileads.InterstitialAdDelegate;
import com.meldelix.sdk.mobileads.PrestitialAd;
import com.meldelix.sdk.mobileads.PrestitialAdDelegate;
import com.meldelix.sdk.mobileads.RewardedAd;
import com.meldelix.sdk.mobileads.RewardedAdDelegate;
import com.meldelix.sdk.mobileads.MeldelixAdsManager;
import com.meldelix.sdk.mobileads.adengine.AdEngineMethodCall;
import com.meldelix.sdk.mobileads.adengine.CompleteActivityListener;
import com.meldelix.sdk.mobileads.auth.ZapAnonymousAuthorization;
import com.meldelix.sdk.mobileads.model.IncentivizedCredit;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;

import java.util.HashMap;
import java.util.Iterator;

import org.nordemex.NmgSystem.NmgDebug;

/**
 * Every public Fetch and Display method reposts itself to the main thread before touching the ad
 * maps, so those maps are only read and changed there by these methods.
 */
public class NmgZade
{
    // Debugging tag for the whole class
    private static final String TAG = "NmgZade";
    
    /**
     * Set by Initialise and cleared by Deinitialise; used to post work to the UI thread, to create
     * ads and to complete credits, so it must be non-null before any of those paths runs.
     */
    private Activity m_hostActivity = null;
    /**
     * Keyed by SDK slot name with at most one ad per slot; an entry lives from its fetch until a
     * delegate callback other than onLoadedAd, or Deinitialise, destroys and removes it.
     */
    private HashMap<String, InterstitialAd> m_interstitialAds = new HashMap<String, InterstitialAd>();
    private HashMap<String, PrestitialAd> m_prestitialAds = new HashMap<String, PrestitialAd>();
    private HashMap<String, RewardedAd> m_rewardedAds = new HashMap<String, RewardedAd>();
    /**
     * Remaining retry budget for each slot name, seeded lazily with m_adSlotRetryCount by
     * GetAdSlotRetryCount and restored to that default after a credit succeeds or gives up.
     */
    private HashMap<String, Integer> m_adSlotRetryCountMap = new HashMap<String, Integer>();
    private boolean m_initialised = false;
    /**
     * Read only inside SetServerParameters, so SetStagingServer has to be called before it for the
     * staging plugin name to be picked.
     */
    private boolean m_stagingServer = false;
    /**
     * Set once SetServerParameters starts the SDK; gates every Fetch, Display and
     * SetFacebookParameters call, blocks later SetServerParameters and SetStagingServer calls, and
     * is not cleared by Deinitialise.
     */
    private boolean m_adManagerStarted = false; 
    /**
     * Created on the UI thread by Initialise's posted Runnable and handed to the SDK by
     * SetServerParameters; null until that Runnable has run.
     */
    private ZadeDelegate m_delegate = null;
    /**
     * Default per-slot retry budget: with 3, one credit's completeActivity can run up to four
     * times, the first try plus three retries, before the listener gives up.
     */
    private Integer m_adSlotRetryCount = 3;

    /**
     * Receives incentivized credits from MeldelixAdsManager once SetServerParameters registers it
     * with setAdsDelegate. As an inner class it uses the host activity and the per-slot retry map
     * of the NmgZade instance that created it.
     */
    public class ZadeDelegate implements AdsDelegate{
        /**
         * True once any credit has entered processCredit and stays true until resetFlags clears
         * it; the outcome of the credit does not change it.
         */
        private boolean mHasProcessedCredit;

        public ZadeDelegate()
        {
            resetFlags();
        }

        public boolean hasProcessedCredit()
        {
            return mHasProcessedCredit;
        }
        
        /**
         * Sets the flag, then asks the SDK to complete the credit for the host activity; the
         * listener answers later. Success reports the credit back and restores the slot's budget,
         * while failure either calls processCredit again with the same credit or, once the budget
         * is spent, gives up and restores it.
         */
        public void processCredit(final IncentivizedCredit credit)
        {
            mHasProcessedCredit = true;

            NmgDebug.d(TAG, "Processing Credits...");
                
            MeldelixAdsManager.completeActivity(m_hostActivity, credit, new CompleteActivityListener() 
            {
                @Override
                public void onCompleteActivitySuccess(IncentivizedReward reward) 
                {
                    NmgDebug.d(TAG, "Notifying ZADE...");
                        
                    // The credit is reported back as processed only from the success path, so a
                    // credit that runs out of retries is never acknowledged to the SDK here.
                    MeldelixAdsManager.onProcessedCredit(credit);
                    // Restoring the default after success means a slot that used up part of its
                    // budget on earlier failures starts the next credit with the full count again.
                    SetAdSlotRetryCount(credit.getAdSlotName(), m_adSlotRetryCount);

                    NmgDebug.d(TAG, "Notifying ZADE complete");
                    NmgDebug.d(TAG, "Processing Success");
                }
                    
                @Override
                public void onCompleteActivityFailure(String errorMsg) 
                {
                    NmgDebug.d(TAG, "Processing Failed");
                        
                    // On a slot's first failure this seeds the map with the default budget and
                    // returns it.
                    Integer retryCount = GetAdSlotRetryCount(credit.getAdSlotName());

                    // Example with the default of 3: successive failures read 3, 2 and 1 and each
                    // retries, storing 2, 1 and 0; the fourth failure reads 0 and gives up, making
                    // four completeActivity calls in all.
                    if (retryCount > 0)
                    {
                        NmgDebug.d(TAG, "Retrying Processing...");

                        // The budget is stored per ad slot name, not per credit; each credit's
                        // success or giving up restores it for the slot's later credits.
                        SetAdSlotRetryCount(credit.getAdSlotName(), retryCount - 1);

                        // The retry is issued at once with no delay, and re-entering processCredit
                        // sets the flag again.
                        processCredit(credit);
                    }
                    else
                    {
                        NmgDebug.d(TAG, "Out of retries. Giving up");
                        // Resetting here instead of leaving 0 lets the next credit for this slot
                        // retry again rather than give up on its first failure.
                        SetAdSlotRetryCount(credit.getAdSlotName(), m_adSlotRetryCount);
                    }
                }
            });
        }

        /**
         * Clears only the processed flag; the retry budgets in the outer class are untouched.
         */
        public void resetFlags()
        {
            mHasProcessedCredit = false;
        }
    }
    
    /**
     * Static native callbacks shared by all three ad types: every onLoadedAd calls
     * InterstitialNew, and every other outcome calls InterstitialFinished with the global name
     * captured at fetch time.
     */
    public static native void InterstitialNew(String globalAdName);
    /**
     * Result codes sent from this class: 2 for a load or display failure, a rewarded expiry or a
     * null or empty slot name; 5 for clicks; 6 for dismissals and skips, and for rewarded
     * dismissals without completed media; 7 for displays and rewarded dismissals with completed
     * media.
     */
    public static native void InterstitialFinished(String globalAdName, int result);
    public static native void InterstitialDismiss(String globalAdName);
    
    /**
     * Destroys the SDK object before dropping it from the map and returns whether an entry
     * existed; a second call for the same slot finds no entry, does nothing and returns false. The
     * prestitial and rewarded helpers below follow the same pattern.
     */
    private boolean DestroyInterstitial (String zadeAdSlotName)
    {
        boolean destroyed = false;
        
        if (m_interstitialAds.containsKey(zadeAdSlotName))
        {
            m_interstitialAds.get(zadeAdSlotName).destroy();
            m_interstitialAds.remove(zadeAdSlotName);
            destroyed = true;
        }
        
        return destroyed;
    }
    
    private boolean DestroyPrestitial (String zadeAdSlotName)
    {
        boolean destroyed = false;
        
        if (m_prestitialAds.containsKey(zadeAdSlotName))
        {
            m_prestitialAds.get(zadeAdSlotName).destroy();
            m_prestitialAds.remove(zadeAdSlotName);
            destroyed = true;
        }
        
        return destroyed;
    }

    private boolean DestroyRewarded (String zadeAdSlotName)
    {
        boolean destroyed = false;
        
        if (m_rewardedAds.containsKey(zadeAdSlotName))
        {
            m_rewardedAds.get(zadeAdSlotName).destroy();
            m_rewardedAds.remove(zadeAdSlotName);
            destroyed = true;
        }
        
        return destroyed;
    }
    
    /**
     * Starts the SDK only on the first call where appId, zid and authToken are all non-null; once
     * started, later calls do nothing. snid is passed through without a null check. Initialise
     * must have run, and its posted Runnable must have created m_delegate, before this call.
     */
    public void SetServerParameters(String appId, String zid, String snid, String authToken, int gameVersion)
    {
        if (appId != null && zid != null && authToken != null && !m_adManagerStarted)
        {
            s_zid = zid;
            
            // The shared anonymous authorization instance for appId is obtained and passed in as
            // part of the same start call, together with the host activity and gameVersion.
            MeldelixAdsManager.start(m_hostActivity, ZapAnonymousAuthorization.getSharedInstance(appId), appId, gameVersion);
            MeldelixAdsManager.setUserAuthInfo(snid, zid, authToken);
    
            // The plugin name is fixed here at start time; a SetStagingServer call after this
            // point has no effect.
            if (m_stagingServer)
            {
                AdEngineMethodCall.setPluginName("adEngine-staging"); // staging
            }
            else
            {
                AdEngineMethodCall.setPluginName("adEngine"); // production
            }
            
            // From this point the SDK delivers incentivized credits to ZadeDelegate.processCredit.
            MeldelixAdsManager.setAdsDelegate(m_delegate);
                                    
            m_adManagerStarted = true;
            
            NmgDebug.d(TAG, "SetServerParameters --> AppId = " + appId + ", Zid = " + s_zid + ", Snid = " + snid + ", Client ID = " + gameVersion);
        }
    }
    
    /**
     * Forwards values to the SDK only after SetServerParameters has started it; before that, both
     * values are logged as too early and dropped. A null argument leaves that value, and its
     * stored static, as it was.
     */
    public void SetFacebookParameters(String facebookId, String facebookToken)
    {
        if (m_adManagerStarted)
        {
            if (facebookId != null)
            {
                s_facebookId = facebookId;
                
                MeldelixAdsManager.setFacebookId(facebookId);
            }
            
            if (facebookToken != null)
            {
                s_facebookToken = facebookToken;
                
                MeldelixAdsManager.setFacebookToken(facebookToken);
            }
            
            // The log reads the statics, so it shows the last non-null Facebook ID from any
            // earlier call and only whether a token has ever been stored, never the token itself.
            NmgDebug.d(TAG, "SetFacebookParameters --> Facebook ID = " + s_facebookId + " Facebook Token set = " + (s_facebookToken != null));
        }
        else
        {
            NmgDebug.d(TAG, "Calling SetFacebookParameters () before starting the Meldelix Ads Manager");
        }
    }
    
    /**
     * Takes effect only before SetServerParameters, and nothing sets the flag back, so staging
     * stays selected for this instance once chosen.
     */
    public void SetStagingServer ()
    {
        if (!m_adManagerStarted)
        {
            m_stagingServer = true;
        }
    }
    
    /**
     * Stores the activity at once but defers the rest to the UI thread, so m_delegate and
     * m_initialised are set only after the posted Runnable runs, and SetInitialised tells the
     * native side the Java object is ready.
     */
    public void Initialise(Activity mainActivity)
    {
        m_hostActivity = mainActivity;
        
        m_hostActivity.runOnUiThread(new Runnable()
        {
            public void run()
            {
                NmgZade.SetInitialised();
                
                m_delegate = new ZadeDelegate();
                m_initialised = true;
                NmgDebug.d(TAG, "Initialise");
            }
        });
    }
    
    /**
     * Destroys every held ad of all three kinds and clears the maps, so later fetches create fresh
     * objects. It leaves m_adManagerStarted, the retry budgets and the static ID and token values
     * unchanged, so SetServerParameters will not start the SDK again on this instance.
     */
    public void Deinitialise()
    {
        Iterator<InterstitialAd> i_IterateInterstitial = m_interstitialAds.values().iterator();
          
        while (i_IterateInterstitial.hasNext())
        { 
            i_IterateInterstitial.next().destroy(); 
        }
        
        m_interstitialAds.clear();
        
        Iterator<PrestitialAd> i_IteratePrestitial = m_prestitialAds.values().iterator();
        
        while (i_IteratePrestitial.hasNext())
        { 
            i_IteratePrestitial.next().destroy(); 
        }
        
        m_prestitialAds.clear();
        
        Iterator<RewardedAd> i_IterateRewarded = m_rewardedAds.values().iterator();
        
        while (i_IterateRewarded.hasNext())
        { 
            i_IterateRewarded.next().destroy(); 
        }
        
        m_rewardedAds.clear();
        
        // Initialise must run again before the next Fetch or Display call made off the UI thread,
        // since that path posts through this field.
        m_hostActivity = null;
        
        m_initialised = false;
    }

    /**
     * Overwrites the slot's remaining budget; the credit listener uses it both to count down and
     * to restore the default.
     */
    public void SetAdSlotRetryCount (String zadeAdSlotName, Integer retryCount)
    {
        m_adSlotRetryCountMap.put(zadeAdSlotName, retryCount);
    }

    /**
     * Returns the stored budget, or on a slot's first lookup stores the default and returns it, so
     * a slot has an entry from its first failure onward.
     */
    public Integer GetAdSlotRetryCount (String zadeAdSlotName)
    {
        Integer retryCount;

        if (m_adSlotRetryCountMap.containsKey(zadeAdSlotName))
        {
            retryCount = m_adSlotRetryCountMap.get(zadeAdSlotName);
        }
        else
        {
            m_adSlotRetryCountMap.put(zadeAdSlotName, m_adSlotRetryCount);

            retryCount = m_adSlotRetryCount;
        }

        return retryCount;
    }
    
    /**
     * Creates and precaches one interstitial per slot name and reports its fate to native code
     * under globalAdName. Before the SDK is started this only logs, and no native callback fires.
     * A null or empty slot name reports failure at once, and a slot that is already held is only
     * logged.
     */
    public void FetchAdInterstitial (final String globalAdName, final String zadeAdSlotName)
    {
        if (!m_adManagerStarted)
        {
            NmgDebug.d(TAG, "Calling FetchAdInterstitial () before starting the Meldelix Ads Manager: " + zadeAdSlotName);
        }
        else
        {
            // Compares with the main looper's thread; off that thread the same call is reposted
            // and runs again from the top, rechecking the started flag on the UI thread.
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                m_hostActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        NmgZade.this.FetchAdInterstitial(globalAdName, zadeAdSlotName);
                    }
                });
            }
            else
            {
                NmgDebug.d(TAG, "FetchAdInterstitial --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);
                
                if ((zadeAdSlotName != null) && (!zadeAdSlotName.isEmpty()))
                {
                                        
                    // A repeat fetch for a held slot neither refetches nor sends InterstitialNew
                    // again; the ad already loading or loaded stays the one that Display shows.
                    if (m_interstitialAds.containsKey(zadeAdSlotName))
                    {
                        NmgDebug.d(TAG, "FetchAdInterstitial: " + zadeAdSlotName + " is already in the hashmap");
                    }
                    else
                    {
                        // The new ad is tied to the host activity and the slot name; the SDK's
                        // callbacks later report that slot name back as adSlotName.
                        InterstitialAd interstitialAd = MeldelixAdsManager.createInterstitialAd(m_hostActivity, zadeAdSlotName);
                                        
                        // Each callback closes over globalAdName and zadeAdSlotName from this
                        // fetch, so results are reported under the global name given when the ad
                        // was created.
                        interstitialAd.setDelegate(new InterstitialAdDelegate()
                        {

                            // Reports a volume of 0.0 for every slot.
                            @Override
                            public float getVolumeForAd(String adSlotName)
                            {
                                return 0.0f;
                            }

                            @Override
                            public void onClickedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade interstitial ad clicked: " + zadeAdSlotName);
                                
                                // Removing the entry on a click frees the slot, so the next
                                // FetchAdInterstitial for it creates a fresh ad.
                                DestroyInterstitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 5);
                            }

                            @Override
                            public void onDismissedAd(String adSlotName, boolean mediaCompleted)
                            {
                                NmgDebug.d(TAG, "Zade interstitial ad dismissed: " + zadeAdSlotName);
                                
                                DestroyInterstitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 6); 
                            }

                            @Override
                            public void onDisplayedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade interstitial ad displayed: " + zadeAdSlotName);
                                
                                DestroyInterstitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 7); 
                            }

                            @Override
                            public void onFailedToDisplayAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade interstitial ad failed to display: " + zadeAdSlotName);
                                
                                DestroyInterstitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 2);
                            }

                            @Override
                            public void onFailedToLoadAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade interstitial ad failed to load: " + zadeAdSlotName);
                                
                                DestroyInterstitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 2);
                            }

                            @Override
                            public void onLoadedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade interstitial ad loaded: " + zadeAdSlotName);
                                
                                // The only callback that keeps the ad in the map, since
                                // DisplayAdInterstitial needs the entry to find and show it.
                                InterstitialNew(globalAdName);
                            }

                            @Override
                            public void onSkippedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade interstitial ad skipped (display requested but not shown): " + zadeAdSlotName);
                                
                                DestroyInterstitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 6); 
                            }
                                        
                        });
                                    
                        // Stored before precache so that a callback fired afterwards finds the
                        // entry to destroy, and so a repeat fetch while loading is turned away.
                        m_interstitialAds.put(zadeAdSlotName, interstitialAd);
                                    
                        interstitialAd.precache(); // download and cache the resources, then fire InterstitialNew
                    }
                }
                else
                {
                    // A null or empty slot name is reported as result 2 without creating any SDK
                    // object.
                    InterstitialFinished(globalAdName, 2);
                }
            }
        }
    }
    
    /**
     * Shows the held interstitial only when the slot is in the map and isLoaded is true. If it is
     * held but not yet loaded, nothing happens: no log and no native callback. If the slot is not
     * held, it only logs. The ad stays in the map here; the delegate callbacks remove it.
     */
    public void DisplayAdInterstitial (final String globalAdName, final String zadeAdSlotName)
    {    
        if (!m_adManagerStarted)
        {
            NmgDebug.d(TAG, "Calling DisplayAdInterstitial () before starting the Meldelix Ads Manager: " + zadeAdSlotName);
        }
        else
        {        
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                m_hostActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        NmgZade.this.DisplayAdInterstitial(globalAdName, zadeAdSlotName);
                    }
                });
            }
            else
            {
                NmgDebug.d(TAG, "DisplayAdInterstitial () --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);
                
                if (m_interstitialAds.containsKey(zadeAdSlotName))
                {
                    InterstitialAd interstitialAd = m_interstitialAds.get(zadeAdSlotName);
                    
                    if (interstitialAd.isLoaded())
                    {
                        NmgDebug.d(TAG, "DisplayAdInterstitial (): " + zadeAdSlotName + " has been loaded, going to show it");
                    
                        interstitialAd.show(); // the delegate callbacks then fire InterstitialFinished
                    }
                }
                else
                {
                    NmgDebug.d(TAG, "DisplayAdInterstitial (): " + zadeAdSlotName + " is not in the hashmap");
                }
            }
        }
    }
    
    /**
     * Follows the same fetch flow as FetchAdInterstitial for prestitials and reports through the
     * same native callbacks. Its delegate has no click callback but adds onSkippedAdLoad.
     */
    public void FetchAdPrestitial (final String globalAdName, final String zadeAdSlotName)
    {    
        if (!m_adManagerStarted)
        {
            NmgDebug.d(TAG, "Calling FetchAdPrestitial () before starting the Meldelix Ads Manager: " + zadeAdSlotName);
        }
        else
        {
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                m_hostActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        NmgZade.this.FetchAdPrestitial(globalAdName, zadeAdSlotName);
                    }
                });
            }
            else
            {
                NmgDebug.d(TAG, "FetchAdPrestitial --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);
                
                // Same guard as the interstitial path: a null or empty name falls through to an
                // immediate result of 2.
                if ((zadeAdSlotName != null) && (!zadeAdSlotName.isEmpty()))
                {
                                        
                    if (m_prestitialAds.containsKey(zadeAdSlotName))
                    {
                        NmgDebug.d(TAG, "FetchAdPrestitial: " + zadeAdSlotName + " is already in the hashmap");
                    }
                    else
                    {
                        PrestitialAd prestitialAd = MeldelixAdsManager.createPrestitialAd(m_hostActivity, zadeAdSlotName);
                                        
                        prestitialAd.setDelegate(new PrestitialAdDelegate()
                        {

                            @Override
                            public float getVolumeForAd(String adSlotName)
                            {
                                return 0.0f;
                            }

                            @Override
                            public void onDismissedAd(String adSlotName, boolean mediaCompleted)
                            {
                                NmgDebug.d(TAG, "Zade prestitial ad dismissed: " + zadeAdSlotName);
                                
                                DestroyPrestitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 6); 
                            }

                            @Override
                            public void onDisplayedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade prestitial ad displayed: " + zadeAdSlotName);
                                
                                DestroyPrestitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 7); 
                            }

                            @Override
                            public void onFailedToDisplayAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade prestitial ad failed to display: " + zadeAdSlotName);
                                
                                DestroyPrestitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 2);
                            }

                            @Override
                            public void onFailedToLoadAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade prestitial ad failed to load: " + zadeAdSlotName);
                                
                                DestroyPrestitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 2);
                            }

                            @Override
                            public void onLoadedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade prestitial ad loaded: " + zadeAdSlotName);
                                
                                InterstitialNew(globalAdName);
                            }

                            @Override
                            public void onSkippedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade prestitial ad skipped (display requested but not shown): " + zadeAdSlotName);
                                
                                DestroyPrestitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 6); 
                            }

                            // A skipped load is reported like a dismissal, with result 6, and
                            // frees the slot so it can be fetched again.
                            @Override
                            public void onSkippedAdLoad(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade prestitial ad skipped (precache requested but not loaded): " + zadeAdSlotName);
                                
                                DestroyPrestitial(adSlotName);
                                
                                InterstitialFinished(globalAdName, 6); 
                            }
                                        
                        });
                                    
                        // Stored before precache for the same reasons as the interstitial map
                        // entry.
                        m_prestitialAds.put(zadeAdSlotName, prestitialAd);
                                    
                        prestitialAd.precache(); // download and cache the resources, then fire InterstitialNew
                    }
                }
                else
                {
                    InterstitialFinished(globalAdName, 2);
                }
            }
        }
    }
    
    /**
     * Mirrors DisplayAdInterstitial, but the show call goes through showIfAvailable once isLoaded
     * is true; a held but unloaded ad is left in place with no callback.
     */
    public void DisplayAdPrestitial (final String globalAdName, final String zadeAdSlotName)
    {    
        if (!m_adManagerStarted)
        {
            NmgDebug.d(TAG, "Calling DisplayAdPrestitial () before starting the Meldelix Ads Manager: " + zadeAdSlotName);
        }
        else
        {        
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                m_hostActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        NmgZade.this.DisplayAdPrestitial(globalAdName, zadeAdSlotName);
                    }
                });
            }
            else
            {
                NmgDebug.d(TAG, "DisplayAdPrestitial --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);
                
                if (m_prestitialAds.containsKey(zadeAdSlotName))
                {
                    PrestitialAd prestitialAd = m_prestitialAds.get(zadeAdSlotName);
                    
                    if (prestitialAd.isLoaded())
                    {
                        NmgDebug.d(TAG, "DisplayAdPrestitial (): " + zadeAdSlotName + " has been loaded, going to show it if available");
                    
                        prestitialAd.showIfAvailable(); // the delegate callbacks then fire InterstitialFinished
                    }
                }
                else
                {
                    NmgDebug.d(TAG, "DisplayAdPrestitial (): " + zadeAdSlotName + " is not in the hashmap");
                }
            }
        }
    }
    
    /**
     * Follows the same fetch flow for rewarded ads. Its delegate reports a dismissal as 7 or 6
     * depending on whether the media completed, and it adds an expiry callback. The credit itself
     * arrives separately through ZadeDelegate.
     */
    public void FetchAdRewarded (final String globalAdName, final String zadeAdSlotName)
    {    
        if (!m_adManagerStarted)
        {
            NmgDebug.d(TAG, "Calling FetchAdRewarded () before starting the Meldelix Ads Manager: " + zadeAdSlotName);
        }
        else
        {
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                m_hostActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        NmgZade.this.FetchAdRewarded(globalAdName, zadeAdSlotName);
                    }
                });
            }
            else
            {
                NmgDebug.d(TAG, "FetchAdRewarded --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);
                
                if ((zadeAdSlotName != null) && (!zadeAdSlotName.isEmpty()))
                {            
                    if (m_rewardedAds.containsKey(zadeAdSlotName))
                    {
                        NmgDebug.d(TAG, "FetchAdRewarded: " + zadeAdSlotName + " is already in the hashmap");
                    }
                    else
                    {
                        RewardedAd rewardedAd = MeldelixAdsManager.createRewardedAd(m_hostActivity, zadeAdSlotName);
                                        
                        rewardedAd.setDelegate(new RewardedAdDelegate()
                        {

                            @Override
                            public void onClickedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade rewarded ad clicked: " + zadeAdSlotName);
                                
                                DestroyRewarded(adSlotName);
                                
                                InterstitialFinished(globalAdName, 5);
                            }

                            // Both branches destroy the ad first; mediaCompleted alone decides
                            // between result 7 and result 6.
                            @Override
                            public void onDismissedAd(String adSlotName, boolean mediaCompleted)
                            {
                                if (mediaCompleted) 
                                {            
                                    NmgDebug.d(TAG, "Zade rewarded ad dismissed (and credit granted): " + zadeAdSlotName);
                                    
                                    DestroyRewarded(adSlotName);
                                    
                                    NmgDebug.d(TAG, "Destroyed Rewarded Ad");
                                    
                                    InterstitialFinished(globalAdName, 7); 
                                    
                                    NmgDebug.d(TAG, "Interstitial Finished");
                                    
                                } 
                                else 
                                {
                                    NmgDebug.d(TAG, "Zade rewarded ad dismissed (and credit not granted): " + zadeAdSlotName);
                                
                                    DestroyRewarded(adSlotName);
                                    
                                    InterstitialFinished(globalAdName, 6);
                                }
                            }

                            @Override
                            public void onDisplayedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade rewarded ad displayed: " + zadeAdSlotName);
                                
                                DestroyRewarded(adSlotName);
                                
                                InterstitialFinished(globalAdName, 7); 
                            }

                            @Override
                            public void onFailedToDisplayAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade rewarded ad failed to display: " + zadeAdSlotName);
                                
                                DestroyRewarded(adSlotName);
                                
                                InterstitialFinished(globalAdName, 2);
                            }

                            @Override
                            public void onFailedToLoadAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade rewarded ad failed to load: " + zadeAdSlotName);
                                
                                DestroyRewarded(adSlotName);
                                
                                InterstitialFinished(globalAdName, 2);
                            }

                            @Override
                            public void onLoadedAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, " Zade rewarded ad loaded:" + zadeAdSlotName);
                                
                                InterstitialNew(globalAdName);
                            }

                            // An expired ad is destroyed and reported as failure 2, so native code
                            // must fetch the slot again before it can be displayed.
                            @Override
                            public void onExpiredAd(String adSlotName)
                            {
                                NmgDebug.d(TAG, "Zade rewarded ad expired: " + zadeAdSlotName);
                                
                                DestroyRewarded(adSlotName);
                                
                                InterstitialFinished(globalAdName, 2);
                            }
                                        
                        });
                                    
                        // Stored before precache so the callbacks can find and remove it, and so a
                        // repeat fetch during loading is turned away.
                        m_rewardedAds.put(zadeAdSlotName, rewardedAd);
                                    
                        rewardedAd.precache(); // download and cache the resources, then fire InterstitialNew
                    }
                }
                else
                {
                    InterstitialFinished(globalAdName, 2);
                }
            }
        }
    }
    
    /**
     * Checks isAvailable rather than isLoaded before showing; a held ad that is not available is
     * left in the map with no log and no native callback.
     */
    public void DisplayAdRewarded (final String globalAdName, final String zadeAdSlotName)
    {    
        if (!m_adManagerStarted)
        {
            NmgDebug.d(TAG, "Calling DisplayAdRewarded () before starting the Meldelix Ads Manager: " + zadeAdSlotName);
        }
        else
        {        
            if (Looper.getMainLooper().getThread() != Thread.currentThread())
            {
                m_hostActivity.runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        NmgZade.this.DisplayAdRewarded(globalAdName, zadeAdSlotName);
                    }
                });
            }
            else
            {
                NmgDebug.d(TAG, "DisplayAdRewarded --> GlobalAdName = " + globalAdName + " ZadeAdSlotName = " + zadeAdSlotName);
                
                if (m_rewardedAds.containsKey(zadeAdSlotName))
                {
                    RewardedAd rewardedAd = m_rewardedAds.get(zadeAdSlotName);
                    
                    // Only this availability check decides whether show runs; the ad is removed
                    // later by whichever delegate callback fires.
                    if (rewardedAd.isAvailable())
                    {
                        NmgDebug.d(TAG, "DisplayAdRewarded (): " + zadeAdSlotName + " is available, going to show it");
                    
                        rewardedAd.show(); // the delegate callbacks then fire InterstitialFinished
                    }
                }
                else
                {
                    NmgDebug.d(TAG, "DisplayAdRewarded (): " + zadeAdSlotName + " is not in the hashmap");
                }
            }
        }
    }
    
    // In order to create on this object C++ instance within JNI
    private static native void onNativeInit(Class<?> clazz);
    
    // SetInitialised: called to notify the C++ class that the Java class is ready to be used
    public static native void SetInitialised();
    
    // Static initialize
    static 
    { 
        // Runs once when the class is loaded, before any instance exists, handing the Class object
        // to native code through onNativeInit.
        onNativeInit(NmgZade.class);
    }
    
    /**
     * Static, so shared by every instance and kept after Deinitialise; within this class they are
     * read only by the log lines in SetServerParameters and SetFacebookParameters.
     */
    private static String s_zid = null;
    private static String s_facebookId = null;
    private static String s_facebookToken = null;
}
