// Stand-in for the Meldelix mobile ads SDK's RewardedAdDelegate.
package com.meldelix.sdk.mobileads;

public interface RewardedAdDelegate
{
	void onLoadedAd(String adSlotName);
	void onFailedToLoadAd(String adSlotName);
	void onExpiredAd(String adSlotName);
	void onDisplayedAd(String adSlotName);
	void onFailedToDisplayAd(String adSlotName);
	void onClickedAd(String adSlotName);
	void onDismissedAd(String adSlotName, boolean mediaCompleted);
}
