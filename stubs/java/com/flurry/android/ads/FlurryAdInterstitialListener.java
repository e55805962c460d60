// Stand-in for Flurry's interstitial listener (no registry serves the version this code calls).
package com.flurry.android.ads;

public interface FlurryAdInterstitialListener
{
	void onFetched(FlurryAdInterstitial ad);
	void onDisplay(FlurryAdInterstitial ad);
	void onRendered(FlurryAdInterstitial ad);
	void onVideoCompleted(FlurryAdInterstitial ad);
	void onClicked(FlurryAdInterstitial ad);
	void onClose(FlurryAdInterstitial ad);
	void onError(FlurryAdInterstitial ad, FlurryAdErrorType errorType, int errorCode);
}
