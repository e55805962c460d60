// Stand-in for the Meldelix mobile ads SDK's PrestitialAdDelegate.
package com.meldelix.sdk.mobileads;

public interface PrestitialAdDelegate
{
	float getVolumeForAd(String adSlotName);
	void onLoadedAd(String adSlotName);
	void onFailedToLoadAd(String adSlotName);
	void onSkippedAdLoad(String adSlotName);
	void onDisplayedAd(String adSlotName);
	void onFailedToDisplayAd(String adSlotName);
	void onSkippedAd(String adSlotName);
	void onDismissedAd(String adSlotName, boolean mediaCompleted);
}
