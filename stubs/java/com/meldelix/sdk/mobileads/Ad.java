// Stand-in for the Meldelix mobile ads SDK: what its three ad kinds share. An ad loads its slot's
// ad from the stand-in's server (MeldelixAdsManager), shows it once and reports to its delegate.
package com.meldelix.sdk.mobileads;

import android.app.Activity;

abstract class Ad
{
	final Activity m_activity;
	final String m_adSlotName;
	private boolean m_loaded = false;
	private boolean m_destroyed = false;

	Ad(Activity activity, String adSlotName)
	{
		m_activity = activity;
		m_adSlotName = adSlotName;
	}

	public void precache()
	{
		MeldelixAdsManager.post(new Runnable()
		{
			public void run()
			{
				if (m_destroyed)
					return;
				if (MeldelixAdsManager.takeAd(m_adSlotName))
				{
					m_loaded = true;
					loaded();
				}
				else
				{
					failedToLoad();
				}
			}
		});
	}

	public void destroy()
	{
		m_destroyed = true;
	}

	boolean ready()
	{
		return m_loaded && !m_destroyed;
	}

	void display()
	{
		if (!ready())
		{
			failedToDisplay();
			return;
		}
		m_loaded = false;
		MeldelixAdsManager.shown(this);
		displayed();
	}

	abstract void loaded();
	abstract void failedToLoad();
	abstract void displayed();
	abstract void failedToDisplay();
	abstract void clicked();
	abstract void dismissed(boolean mediaCompleted);
}
