// Stand-in for the Meldelix mobile ads SDK's RewardedAd (see Ad): closed after its media completed,
// it credits its slot through the manager's ads delegate first.
package com.meldelix.sdk.mobileads;

import android.app.Activity;

public class RewardedAd extends Ad
{
	private RewardedAdDelegate m_delegate = null;

	RewardedAd(Activity activity, String adSlotName)
	{
		super(activity, adSlotName);
	}

	public void setDelegate(RewardedAdDelegate delegate)
	{
		m_delegate = delegate;
	}

	public boolean isAvailable()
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

	void dismissed(boolean mediaCompleted)
	{
		if (mediaCompleted)
			MeldelixAdsManager.credit(m_adSlotName);
		m_delegate.onDismissedAd(m_adSlotName, mediaCompleted);
	}
}
