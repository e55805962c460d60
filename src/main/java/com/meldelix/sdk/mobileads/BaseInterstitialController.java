package com.meldelix.sdk.mobileads;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;

import com.meldelix.sdk.mobileads.model.AdEvent;
import com.meldelix.sdk.mobileads.model.AdSlotResult;
import com.meldelix.sdk.mobileads.model.IncentivizedReward;
import com.meldelix.sdk.mobileads.model.LineItem;
import com.meldelix.sdk.mobileads.reflection.ReflectionClass;
import com.meldelix.sdk.mobileads.reflection.ReflectionMethod;
import com.meldelix.sdk.mobileads.util.AdLog;
import com.meldelix.sdk.mobileads.util.AdVolumeSettings;

import java.util.UUID;

abstract class BaseInterstitialController extends BaseAdSlotController implements CreativeAdapterDelegate, InterstitialAdContainerDelegate {

    private static final String LOG_TAG = BaseInterstitialController.class.getSimpleName();

    private ProgressDialog mProgressDialog;
    private AlertDialog mConfirmDismissDialog = null;

    protected Interstitial.LoadState mLoadState = Interstitial.LoadState.IDLE;
    protected Interstitial.DisplayState mDisplayState = Interstitial.DisplayState.IDLE;
    protected AdEvent.RestartState mRestartState = AdEvent.RestartState.Never;
    protected boolean mAdCompleted = false;
    protected AdEvent.FailedLoadAdCause mFailedLoadAdCause = null; // reason for Failed Load state

    private AdContainer mAdContainer = null;
    protected AdSlotResult mAdResult = null;
    protected String mRequestId = null;
    protected CreativeAdapter mCreativeAdapter = null;

    protected boolean mDestroyDeferred = false;

    // timing variables for reporting
    private long mLoadCreativeStartTime = 0;

    private long mAttemptStartTime = 0;
    private long mOpenContainerTime = 0;
    private long mDisplayStartTime = 0;

    private long mLastContainerVisibleTime = 0;
    private long mLastContainerHiddenTime = 0;
    private Runnable mReportBackgroundedAdRunnable = null;

    private boolean mIsPrecache = false;
    private boolean mReportedImpression = false;

    protected boolean mRewardCreditGranted = false;

    private final InterstitialAdContainerDelegateProvider.InterstitialAdContainerDelegateId mInterstitialContainerDelegateId = InterstitialAdContainerDelegateProvider.onDelegateCreated(this);
    protected IncentivizedCreditQueue mIncentivizedCreditQueue;
    private final AdVolumeSettings mVolumeSettings;

    public BaseInterstitialController(final Activity parent, BaseInterstitialControllerParameters parameters) {
        super(parent, parameters);

        mIncentivizedCreditQueue = parameters.mIncentivizedCreditQueue;

        mVolumeSettings = new AdVolumeSettings(parent);
        
        AdLog.m(LOG_TAG, "contructor called " + getAdSlotName() + " ", getActivityContext());
    }
    
    private void cancelPendingReportBackgrounded() {
        if (mReportBackgroundedAdRunnable != null) {
            getHandler().removeCallbacks(mReportBackgroundedAdRunnable);
        }
        mReportBackgroundedAdRunnable = null;
    }

    private void dismissProgressDialog() {
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception ex) {
                AdLog.e(LOG_TAG, "Could not properly dismiss progress dialog", ex);
            }
            mProgressDialog = null;
        }
    }

    //
    // these guys show/hide the container
    //

    private void presentContainer() {
        // Guards against a second open if presentContainer is reached twice, for example from
        // show() and then from onLoadedAd.
        if (mDisplayState != Interstitial.DisplayState.OPENING_CONTAINER) {         // just to keep us from double opening
            mDisplayState = Interstitial.DisplayState.OPENING_CONTAINER;
            mOpenContainerTime = System.currentTimeMillis();
            // store volumes, mute if in silent mode
            mVolumeSettings.setDesiredVolume(getVolumeForAd());
            
            if (mAdResult.ad.isIncentivized()) {
                getReportService().reportActivityStarted(mAdResult.ad);
            }

            // how long did it actually take from when we called show to now
            long timeToStart = System.currentTimeMillis() - mAttemptStartTime;

            // this is in the lifecycle perspective, which means it should be considered to be between the show and display
            // that actually happens
            getReportService().reportShowLineItem(getAd(mAdResult), timeToStart);
            // Direct ads render through the adapter itself. The other two paths hand the delegate
            // id to a dialog or activity, and that later calls onAdContainerCreated.
            if (isDirect()) {
                mCreativeAdapter.showDirectAd();
            } else {
                if (mCreativeAdapter.isAdTranslucent()) {
                    new InterstitialTranslucentDialog(getActivityContext(), mInterstitialContainerDelegateId.getId()).show();
                } else {
                    // Launch the interstitial... creates the container, sets the containers... passes in the delegate
                    Intent intentShowAd = new Intent(getActivityContext(), InterstitialActivity.class);
                    // NEW_TASK is required because the context may not be an Activity context.
                    intentShowAd.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intentShowAd.putExtra("DELEGATE_ID", mInterstitialContainerDelegateId.getId());
                    getActivityContext().startActivity(intentShowAd);
                }
            }
        }
    }

    private void presentLoadingDialog() {
        mProgressDialog = new ProgressDialog(getActivityContext());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setMessage("Loading...");
        mProgressDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        mProgressDialog.setCancelable(false);
        mProgressDialog.show();
    }
    
    private void setAdImpressionDetails() {
    	String network = null;
    	String networkCreativeId = null;
    	Class clsMopubInterstitialCreativeAdapter = ReflectionClass.load("com.meldelix.sdk.mobileads.mopubintegration.MoPubInterstitialCreativeAdapter");
    	if (clsMopubInterstitialCreativeAdapter != null &&
    		clsMopubInterstitialCreativeAdapter.isAssignableFrom(mCreativeAdapter.getClass())) {
    		ReflectionMethod miGetNetwork = new ReflectionMethod(clsMopubInterstitialCreativeAdapter, "getNetwork");
    		network = (String) miGetNetwork.invokeObject(mCreativeAdapter);
    		ReflectionMethod miGetNetworkCreativeId = new ReflectionMethod(clsMopubInterstitialCreativeAdapter, "getNetworkCreativeId");
    		networkCreativeId = (String) miGetNetworkCreativeId.invokeObject(mCreativeAdapter);
    	}
    	DefaultAdLocalStorage.setLastFullscreenAdImpressionDetails(getActivityContext(),
    			new AdImpressionDetails(mAdResult.ad, network, networkCreativeId));
    }

    //
    // this completes the lifecycle of the object
    //

    protected void adCompleted() {
        AdLog.m(LOG_TAG, "completed " + getAdSlotName() + " ", getActivityContext());
        // Does nothing when both states are IDLE, so repeated completion callbacks after a reset
        // have no effect.
        if (mDisplayState != Interstitial.DisplayState.IDLE || mLoadState != Interstitial.LoadState.IDLE) {
            // onAdCompleted runs at most once per ad, because mAdCompleted is latched below and
            // cleared only by a full reset.
            if (!mAdCompleted) {
                onAdCompleted();
            }

            mAdCompleted = true;
            if (mAdContainer != null) {
                // kill the ad.
                mAdContainer.closeAd();
            } else {
                // don't reset if we're still waiting for the window to open
                if (mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER && !isDirect()) {
                    return;
                }
            }

            reset();
        }
    }

    protected void onAdCompleted() {
    }

    void adDidAppear() {
        AdLog.m(LOG_TAG, "displayed " + getAdSlotName() + " ", getActivityContext());
        mDisplayState = Interstitial.DisplayState.DISPLAYED_AD;
        cancelDisplayTimeout();
        cancelCreativeLoadTimeout();
        if (isCloseAllowed()) {
            mCreativeAdapter.onCloseAllowedChanged();
        }
        else {
            startCloseDelay();
        }
        
        mDisplayStartTime = System.currentTimeMillis();

        setAdImpressionDetails();
        
        // Reported once per display. A container that reappears calls back here again but is not
        // counted twice.
        if (!mReportedImpression) {
            mReportedImpression = true;
            getReportService().reportDisplayedAd(mAdResult.ad, System.currentTimeMillis() - mAttemptStartTime, System.currentTimeMillis() - mOpenContainerTime, 0);
            getReportService().reportImpression(mAdResult.ad);
        }

        notifyDelegateDisplayedAd();
    }
    
    void cancelCloseDelay() {
    }

    public void destroy() {
        // Destroy is deferred while any display is active. reset() calls it again once the states
        // are back to IDLE.
        if (getDisplayState() != Interstitial.DisplayState.IDLE) {
            mDestroyDeferred = true;
        } else {

            // A loaded but unshown ad is reported as discarded before the reset clears it.
            if (mLoadState == Interstitial.LoadState.AD_READY) {
                getReportService().reportDiscardedAd(mAdResult.ad, System.currentTimeMillis() - mLoadCompleteTime, AdEvent.DiscardCause.Destroyed); // destroyed report; we retract our ad
            }

            reset(true);
            InterstitialAdContainerDelegateProvider.onDelegateDestroyed(mInterstitialContainerDelegateId);
        }
    }

    public AdContainer getAdContainer() {
        return mAdContainer;
    }

    protected String getAndUpdateRequestId() {
        // The id is created lazily and kept until reset, so the load and the attempt reports in
        // one cycle share the same request id.
        if (mRequestId == null) {
            mRequestId = UUID.randomUUID().toString();
        }
        return mRequestId;
    }

    long getAttemptStartTime() {
        return mAttemptStartTime;
    }

    long getDisplayStartTime() {
        return mDisplayStartTime;
    }
    
    // returns the current display state.
    Interstitial.DisplayState getDisplayState() {
        return mDisplayState;
    }
    
    Interstitial.LoadState getLoadState() {
    	return mLoadState;
    }

    abstract void cancelDisplayTimeout();

    abstract void cancelCreativeLoadTimeout();

    protected void handleAdFailure(AdEvent.FailedAdCause cause, String errorMessage) {

        // The impression flag is reused as a once-only latch. After an impression, or after a
        // failure has already been reported, no further failure is reported for this attempt.
        if (!mReportedImpression) {
            // didn't report an impression, meaning we failed to display
            // latch this one
            mReportedImpression = true;

            long timeLoadingContainerMs = 0L;
            // mOpenContainerTime stays 0 until presentContainer runs, so the container loading
            // time is 0 when the failure happened before opening.
            if(mOpenContainerTime != 0)
            {
                timeLoadingContainerMs = System.currentTimeMillis() - mOpenContainerTime;
            }
            getReportService().reportFailedAd(getAdSlotName(), mAdResult, getAdSlotType(), System.currentTimeMillis() - mAttemptStartTime, 0, cause, errorMessage, timeLoadingContainerMs);
            String impressionId = getImpressionId(mAdResult, mRequestId);
            if (cause == AdEvent.FailedAdCause.Unfulfilled) {
                getReportService().reportUnfulfilled(getAdSlotName(), impressionId, getUnfulfilledMask(mAdResult));
            }
            else {
                getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, cause);
            }
            notifyDelegateFailedToDisplayAd();
        }

        // whatever else.. the object is done with
        adCompleted();
    }

    protected void handleAdLoadFailure(AdEvent.FailedLoadAdCause failedLoadAdCause, String errorMessage) {
        //
        // if load was in progress, then we need to notify load failure
        //
        if (mLoadState == Interstitial.LoadState.LOADING_AD) {
            mLoadState = Interstitial.LoadState.FAILED;
            mFailedLoadAdCause = failedLoadAdCause;

            getReportService().reportFailedLoadAd(getAdSlotName(), mAdResult, getAdSlotType(), mIsPrecache, System.currentTimeMillis() - mLoadStartTime, failedLoadAdCause, errorMessage, mCreativesAttempted, mDisplayState.getEventState(), mRestartState);

            notifyDelegateFailedToLoadAd();
        }

        //
        // if we were waiting for the load to complete, and we're not displaying an ad,
        // then the ad is also failed for display.
        //
        if (mDisplayState == Interstitial.DisplayState.WAITING_FOR_AD || mDisplayState == Interstitial.DisplayState.OPENING_CONTAINER) {
            AdEvent.FailedAdCause failedAdCause = AdEvent.FailedAdCause.LoadFailed;

            if (failedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled) {
                failedAdCause = AdEvent.FailedAdCause.Unfulfilled;
            } else if (failedLoadAdCause == AdEvent.FailedLoadAdCause.AdAbandoned) {
                failedAdCause = AdEvent.FailedAdCause.AdAbandoned;
            }

            handleAdFailure(failedAdCause, errorMessage);
        }
    }

    /**
     * Only applies while a container exists. Direct ads close with no confirmation dialog here.
     */
    protected void handleIncentivizedCloseBeforeCredit() {
        if (getAdContainer() != null) {
            // Any earlier confirmation dialog is dismissed first, so at most one is ever shown.
            if (mConfirmDismissDialog != null) {
                mConfirmDismissDialog.dismiss();
                mConfirmDismissDialog = null;
            }

            // Time in the ad, in whole seconds. For example, 12500 ms gives 12.
            final long durationInAd = (System.currentTimeMillis() - getDisplayStartTime()) / 1000;

            // listener to close
            DialogInterface.OnClickListener confirmDismissListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, true);

                    dialog.dismiss();
                    adCompleted();
                }
            };
            
            // listener to return control
            DialogInterface.OnClickListener backToAdListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    getReportService().reportActivityCancelDialog(mAdResult.ad, durationInAd, false);
                    mCreativeAdapter.onAdVisible();
                }
            };
            mConfirmDismissDialog = BaseCreativeAdapter.getConfirmDismissDialog(getAdContainer().getContext(), mAdResult.ad, confirmDismissListener, backToAdListener);
            mConfirmDismissDialog.show();
            // The ad is paused while the dialog is up. Choosing "back to ad" resumes it, and
            // confirming completes the ad.
            mCreativeAdapter.onAdHidden();
        }
    }

    @Override
    public void handleSerialW2EProceed() {
        
    }
    
    protected final boolean isDirect() {
      return mCreativeAdapter != null ? mCreativeAdapter.isDirect() : false;
    }

    // begin loading the ad
    void loadAd() {

        AdLog.m(LOG_TAG, "loading " + getAdSlotName() + " ", getActivityContext());
        mLoadState = Interstitial.LoadState.LOADING_AD;
        mLoadStartTime = System.currentTimeMillis();

        // A load begun while no show is pending counts as a precache. A load begun from show() is
        // not one, because show() sets WAITING_FOR_AD first.
        mIsPrecache = mDisplayState == Interstitial.DisplayState.IDLE; // mark as precache if we're not already waiting for the creative

        getAndUpdateRequestId();
        getReportService().reportLoadAd(getAdSlotName(), getAdSlotType(), mRequestId, mIsPrecache);
    }

    abstract void startCreativeLoadTimeout();

    void loadAdCreative() {
        mLoadCreativeStartTime = System.currentTimeMillis();
        startCreativeLoadTimeout();
        mCreativeAdapter.loadAd(getActivityContext());
    }


    //
    // Delegate notifications
    //

    abstract void notifyDelegateDisplayedAd();

    abstract void notifyDelegateLoadedAd();

    abstract void notifyDelegateDismissedAd();

    abstract void notifyDelegateFailedToDisplayAd();

    abstract void notifyDelegateFailedToLoadAd();

    abstract void notifyDelegateSkippedAd();

    //
    // InterstitialAdContainerDelegate methods
    //

    @Override
    public void onAdContainerCreated(AdContainer adContainer) {
        //
        // it's too late, we aren't interested in the ad now
        //
        if (mLoadState != Interstitial.LoadState.AD_READY) {
            adContainer.closeAd();
        } else {
            //
            // save off a reference to the container
            //
            mAdContainer = adContainer;

            //
            // if adCompleted while waiting for container, close immediately
            //
            if (mAdCompleted) {
                mAdContainer.closeAd();
                reset();
            } else {
                //
                // finally.. tell the creative adapter to show the ad.
                //
                mCreativeAdapter.showAd(mAdContainer);
                adDidAppear();
            }
        }
    }

    @Override
    public void onAdContainerDestroyed(AdContainer container) {
        // it's possible for us to reset the ad container in a host of ways.  But we can't
        // put the object back together, just close up shop, if the ad was still live.
        if (mAdContainer == container) {
            adCompleted();
        }
    }

    @Override
    public void onAdContainerHidden(AdContainer container) {
        if (mAdContainer == container) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdHidden();
            }

            mLastContainerHiddenTime = System.currentTimeMillis();

            // we were actually displaying the ad.  Do the record keeping
            if (mLastContainerVisibleTime != 0) {
                // Measured from the last visible time while displayed. onAdContainerVisible
                // restarts mDisplayStartTime, so hidden periods are not counted. For example,
                // visible at 5000 ms and hidden at 8000 ms gives displayMs = 3000.
                final long displayMs = mLastContainerHiddenTime - mDisplayStartTime;
                // Display time counts only once the ad has actually appeared. Before that it is
                // reported as 0 even though displayMs is still computed.
                final long displayTimeMs = (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD ? displayMs : 0);
                final AdEvent.DisplayState displayState = mDisplayState.getEventState();

                // make sure we've allocated a new runnable and set it for a time in the future
                // not doing this causes the backgrounded event to fire immediately, and then
                // later when the activity is reactivated, we'd get a resume without a background

                cancelPendingReportBackgrounded();

                // now we wait 10 seconds before we declare that the ad was backgrounded.  This is because
                // typically an onHidden is immediately followed by an onVisible event.
                mReportBackgroundedAdRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (mAdResult != null) {
                            getReportService().reportBackgroundedAd(mAdResult.ad, displayState, 0, displayMs, displayTimeMs);
                        }
                    }
                };

                getHandler().postDelayed(mReportBackgroundedAdRunnable, 10 * 1000);
            }
        }
    }

    @Override
    public void onAdContainerVisible(AdContainer container) {
        if (mAdContainer == container) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.onAdVisible();
            }

            mLastContainerVisibleTime = System.currentTimeMillis();

            // if it was hidden, that doesn't count towards display time.
            if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
                mDisplayStartTime = System.currentTimeMillis();
            }

            // we don't need to report a resume if we haven't been hidden before (including initial start)
            if (mLastContainerHiddenTime != 0) {
                getReportService().reportResumedAd(mAdResult.ad, mDisplayState.getEventState(), mLastContainerVisibleTime - mLastContainerHiddenTime, false);
            }
        }
    }

    @Override
    public void onClickedAd(CreativeAdapter creativeAdapter) {
        if (mAdResult.ad.shouldCloseOnClickthrough()) {
            if (mAdContainer != null) {
                mAdContainer.closeAd();
            }
        }
    }

    //
    // CreativeAdapter methods
    //

    @Override
    public void onCreativeAdapterRequestClose(CreativeAdapter creativeAdapter) {
        // An incentivized ad closed before credit is granted asks for confirmation instead of
        // closing.
        if (!mRewardCreditGranted && mAdResult.ad.isIncentivized()) {
            handleIncentivizedCloseBeforeCredit();
        }
        else if (mAdContainer != null) {
            mAdContainer.closeAd();
        }
    }

    @Override
    public void onDirectAdClosed(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            adCompleted();
        }
    }

    @Override
    public void onDisplayedDirectAd(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            adDidAppear();
        }
    }

    @Override
    public void onFailedToDisplayDirectAd(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            handleAdFailure(AdEvent.FailedAdCause.DisplayFailed, "onFailedToDisplayDirectAd");
        }
    }

    @Override
    public void onFailedToLoadAd(CreativeAdapter creativeAdapter, String errorMessage) {
        if (mCreativeAdapter == creativeAdapter) {
            cancelCreativeLoadTimeout();
            if (mAdResult != null &&
                mAdResult.ad != null && mAdResult.ad.getAdCreativeType() == LineItem.AdCreativeType.ThirdParty) {
                mProviderFailed = true;
                getReportService().reportFailedLoadLineItem(mAdResult.ad, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.ProviderFailed, errorMessage);
            }
            else {
                mFailedLoadAdCause = AdEvent.FailedLoadAdCause.LoadLineItemFailed;
                getReportService().reportFailedLoadLineItem(getAdSlotName(), mRequestId, null, System.currentTimeMillis() - mLoadStartTime, AdEvent.FailedLoadLineItemCause.LoadContentFailed, errorMessage);
            }

            // On the provider path mFailedLoadAdCause is not set here, so it keeps whatever value
            // it already held, possibly null.
            handleAdLoadFailure(mFailedLoadAdCause, errorMessage);
        }
    }

    @Override
    public void onIncentivizedAdCredit() {
        if (AdLog.isEnabled()) {
            AdLog.i(LOG_TAG, "onIncentivizedAdCredit");
        }
        // Credit is granted at most once per ad. The flag is cleared only in reset().
        if (!mRewardCreditGranted) {
          mRewardCreditGranted = true;
          
            // make sure it's actually a valid ad, if so, add the credit to queue and send the report
            // and congratulate the user with a toast
            final LineItem ad = (mAdResult != null ? mAdResult.ad : null);
            if (ad != null) {
                final IncentivizedReward incentivizedReward = ad.getIncentivizedReward();
                if (incentivizedReward != null && incentivizedReward.hasWorth()) {
                    getReportService().reportActivityClientComplete(ad);
                    
                    if(mIncentivizedCreditQueue != null)
                    {
                        mIncentivizedCreditQueue.addCredit(ad.getIncentivizedCredit());
                    }
                    
                    mCreativeAdapter.showToast(ad.getIncentivizedCongratsMsg(), ad.getToastDuration());
                }
            }
        }
    }

    @Override
    public void onLoadedAd(CreativeAdapter creativeAdapter) {
        if (mCreativeAdapter == creativeAdapter) {
            mLoadState = Interstitial.LoadState.AD_READY;
            mLoadCompleteTime = System.currentTimeMillis();

            getReportService().reportLoadedAd(mAdResult.ad, mIsPrecache, false, System.currentTimeMillis() - mLoadStartTime, System.currentTimeMillis() - mLoadCreativeStartTime, mCreativesAttempted, mDisplayState.getEventState(), mRestartState);

            notifyDelegateLoadedAd();

            // because we were waiting for the ad.  Go ahead and show dialog.
            if (getDisplayState() == Interstitial.DisplayState.WAITING_FOR_AD) {
                dismissProgressDialog();
                presentContainer();
            }
        }
    }

    //
    // this gets called when the user selects close from the ad container
    //
    @Override
    public void onUserRequestedClose(AdContainer adContainer) {
        // Close requests are ignored for any container other than the current one, or while close
        // is not yet allowed.
        if (mAdContainer == adContainer && isCloseAllowed()) {
            if (mCreativeAdapter != null) {
                mCreativeAdapter.requestClose();
            } else {
                adCompleted();
            }
        }
    }


    void reset() {
        reset(false);
    }

    //
    // this resets the whole structure.
    // This should be done after an ad completes.
    //
    void reset(boolean abandoningLoad) {

        // Restores the volume saved in presentContainer.
        mVolumeSettings.restoreVolume();

        // we needed to report dismissal for controller usage to work properly
        if (mDisplayState == Interstitial.DisplayState.DISPLAYED_AD) {
            getReportService().reportDismissedAd(mAdResult.ad, System.currentTimeMillis() - mDisplayStartTime);
            notifyDelegateDismissedAd();
        }

        if (mCreativeAdapter != null) {
            mCreativeAdapter.destroyAd();
            mCreativeAdapter = null;
        }

        // Clearing only happens when a display was in progress, or when the caller says a load is
        // being abandoned. A plain reset() while IDLE/AD_READY keeps a precached ad and its
        // request id.
        if (abandoningLoad || mDisplayState != Interstitial.DisplayState.IDLE) {
            mDisplayState = Interstitial.DisplayState.IDLE;
            mLoadState = Interstitial.LoadState.IDLE;
            mRestartState = AdEvent.RestartState.Never;

            if (mDestroyDeferred) {
                //
                // if we were destroyed while we were loading or displaying, it was deferred.
                // Do it as we come out.  Note.. that if destroy is then attempted, it's immediate in the
                // IDLE, IDLE state.
                //
                mDestroyDeferred = false;
                // A deferred destroy runs here, after the states are back to IDLE, so destroy()
                // takes its immediate branch. Returning skips the field clearing below, because
                // destroy() calls reset(true) again and that second pass clears them.
                destroy();
                return;
            }

            mAdResult = null;
            mRequestId = null;
            mAdContainer = null;
            mReportedImpression = false;
            mAdCompleted = false;
            mFailedLoadAdCause = null;

            mCreativesAttempted = 0;

            mLoadCompleteTime = 0;

            mLastContainerHiddenTime = 0;
            mLastContainerVisibleTime = 0;
            mOpenContainerTime = 0;
            
            // reset these bits too
            mProviderFailed = false;
            mClientTargetingFailed = false;

            dismissProgressDialog();
            cancelDisplayTimeout();
            cancelCreativeLoadTimeout();
            cancelCloseDelay();
            cancelPendingReportBackgrounded();
        }
        
        if(mConfirmDismissDialog != null) {
            mConfirmDismissDialog.dismiss();
            mConfirmDismissDialog = null;
        }
        
        mRewardCreditGranted = false;
    }


    //
    // Public implementation of i12 main methods
    //

    abstract void startDisplayTimeout();

    void show(boolean precache) {
        if (mDisplayState == Interstitial.DisplayState.IDLE) {
            // in the failed state, we either show the ad, or we don't, so set it to idle
            if (mLoadState == Interstitial.LoadState.FAILED && !precache) {
                reset(true);
            }

            mDisplayState = Interstitial.DisplayState.WAITING_FOR_AD;
            mAttemptStartTime = System.currentTimeMillis();

            long timeFromLoadStart = 0;
            if (mLoadState != Interstitial.LoadState.IDLE) {
                timeFromLoadStart = System.currentTimeMillis() - mLoadStartTime;
            }

            getAndUpdateRequestId();
            String impressionId = mAdResult != null && mAdResult.ad != null ? mAdResult.ad.getImpressionId() : mRequestId;
            getReportService().reportAttemptAd(getAdSlotName(), getAdSlotType(), mLoadState.getJsonValue(), timeFromLoadStart, 0, impressionId);

            // no loading if we're forcing something that has precached
            if (precache) {
                if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                    //
                    // we have a load in progress.  Cancel.  And we should then be done.
                    //
                    mDisplayState = Interstitial.DisplayState.IDLE;
                    getReportService().reportFailedAd(getAdSlotName(), mAdResult, getAdSlotType(), System.currentTimeMillis() - mAttemptStartTime, 0, AdEvent.FailedAdCause.AdAbandoned, "game called i12.show with precachedOnly and we were still loading.", 0);
                    getReportService().reportUnavailable(getAdSlotName(), impressionId, mAdResult, AdEvent.FailedAdCause.AdAbandoned);

                    notifyDelegateFailedToDisplayAd();
                    return;
                } else if (mLoadState == Interstitial.LoadState.IDLE) {
                    //
                    // this should be unheard of.. where someone is trying to force
                    // without ever trying to use the cache
                    //
                    handleAdFailure(AdEvent.FailedAdCause.NoAd, "game called i12.show with precachedOnly flag without ever trying to precache");
                    return;
                } else if (mLoadState == Interstitial.LoadState.FAILED) {
                    //
                    // a previous  load failed.  We'll consider this a failure for both
                    //
                    final AdEvent.FailedAdCause failedAdCause = mFailedLoadAdCause == AdEvent.FailedLoadAdCause.Unfulfilled ? AdEvent.FailedAdCause.Unfulfilled : AdEvent.FailedAdCause.LoadFailed;
                    handleAdFailure(failedAdCause, "game called i12.show with precachedOnly flag but precache failed");

                    return;
                }
            }

            // if not waiting precache (or we're not already loading or ready.. ), kick it off.
            if (mLoadState == Interstitial.LoadState.IDLE) {
                loadAd();
            }

            // this always starts. even if there is an ad and we're showing the container.
            startDisplayTimeout();

            if (mLoadState == Interstitial.LoadState.AD_READY) {
                presentContainer();
            } else if (mLoadState == Interstitial.LoadState.LOADING_AD) {
                presentLoadingDialog();
            }
        }
    }

    void startCloseDelay() {
    }


    interface Interstitial {

        public enum DisplayState {
            IDLE,               // nobody is trying to display the ad.  Note, we may already have one that we loaded for later
            WAITING_FOR_AD,     // someone called show, but we don't yet have an ad
            OPENING_CONTAINER,  // we're opening up a container, it's on the way.
            DISPLAYED_AD;       // the container is open and up and running

            /** convert to simple DisplayState for serialized state reporting */
            public AdEvent.DisplayState getEventState()
            {
                return this == DisplayState.IDLE ? AdEvent.DisplayState.Idle :
                (this == DisplayState.WAITING_FOR_AD ? AdEvent.DisplayState.Waiting :
                (this == DisplayState.OPENING_CONTAINER ? AdEvent.DisplayState.Opening :
                AdEvent.DisplayState.Displayed));
            }
        }

        /**
         * The various values of the load state. Uses an internal string value mapped to each enum
         * for reporting.
         */
        public enum LoadState {
            IDLE("idle"),           // not yet even requested, or the object was reset.
            LOADING_AD("loading"),  // in the process of fetching a line item and creative.
            AD_READY("ready"),      // ad is loaded and ready to display.
            FAILED("failed");        // previously loaded, request for creative failed.

            private final String mJsonValue;
            LoadState(final String jsonValue) {
                this.mJsonValue = jsonValue;
            }

            public String getJsonValue() {
                return this.mJsonValue;
            }

            /**
             * FAILED counts as completed loading, the same as AD_READY.
             */
            public boolean hasCompletedLoading() {
                return this == AD_READY || this == FAILED;
            }
        }
    }
}
