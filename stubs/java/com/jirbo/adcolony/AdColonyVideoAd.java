// Stand-in for AdColony's video ad (no registry serves it): plays in its zone through AdColony.
package com.jirbo.adcolony;

public class AdColonyVideoAd extends AdColonyAd
{
	private AdColonyAdListener m_listener = null;

	public AdColonyVideoAd(String zoneId)
	{
		super(zoneId);
	}

	public AdColonyVideoAd withListener(AdColonyAdListener listener)
	{
		m_listener = listener;
		return this;
	}

	public void show()
	{
		AdColony.play(this, false, m_listener);
	}
}
