// Stand-in for the Meldelix mobile ads SDK's InterstitialAdDelegate.
package com.meldelix.sdk.mobileads;

public interface InterstitialAdDelegate
{
	float getVolumeForAd(String adSlotName);
	void onLoadedAd(String adSlotName);
	void onFailedToLoadAd(String adSlotName);
	void onDisplayedAd(String adSlotName);
	void onFailedToDisplayAd(String adSlotName);
	void onSkippedAd(String adSlotName);
	void onClickedAd(String adSlotName);
	void onDismissedAd(String adSlotName, boolean mediaCompleted);
}
