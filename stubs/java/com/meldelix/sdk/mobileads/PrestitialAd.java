// Stand-in for the Meldelix mobile ads SDK's PrestitialAd (see Ad): shown only if loaded, else skipped.
package com.meldelix.sdk.mobileads;

import android.app.Activity;

public class PrestitialAd extends Ad
{
	private PrestitialAdDelegate m_delegate = null;

	PrestitialAd(Activity activity, String adSlotName)
	{
		super(activity, adSlotName);
	}

	public void setDelegate(PrestitialAdDelegate delegate)
	{
		m_delegate = delegate;
	}

	public boolean isLoaded()
	{
		return ready();
	}

	public void showIfAvailable()
	{
		if (ready())
			display();
		else
			m_delegate.onSkippedAd(m_adSlotName);
	}

	void loaded() { m_delegate.onLoadedAd(m_adSlotName); }
	void failedToLoad() { m_delegate.onFailedToLoadAd(m_adSlotName); }
	void displayed() { m_delegate.onDisplayedAd(m_adSlotName); }
	void failedToDisplay() { m_delegate.onFailedToDisplayAd(m_adSlotName); }
	// A prestitial reports no click: clicking it closes it.
	void clicked() { m_delegate.onDismissedAd(m_adSlotName, false); }
	void dismissed(boolean mediaCompleted) { m_delegate.onDismissedAd(m_adSlotName, mediaCompleted); }
}
