// Stand-in for the Meldelix mobile ads SDK's InterstitialAd (see Ad).
package com.meldelix.sdk.mobileads;

import android.app.Activity;

public class InterstitialAd extends Ad
{
	private InterstitialAdDelegate m_delegate = null;

	InterstitialAd(Activity activity, String adSlotName)
	{
		super(activity, adSlotName);
	}

	public void setDelegate(InterstitialAdDelegate delegate)
	{
		m_delegate = delegate;
	}

	public boolean isLoaded()
	{
		return ready();
	}

	public void show()
	{
		display();
	}

	void loaded() { m_delegate.onLoadedAd(m_adSlotName); }
	void failedToLoad() { m_delegate.onFailedToLoadAd(m_adSlotName); }
	void displayed() { m_delegate.onDisplayedAd(m_adSlotName); }
	void failedToDisplay() { m_delegate.onFailedToDisplayAd(m_adSlotName); }
	void clicked() { m_delegate.onClickedAd(m_adSlotName); }
	void dismissed(boolean mediaCompleted) { m_delegate.onDismissedAd(m_adSlotName, mediaCompleted); }
}
