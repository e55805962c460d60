// Stand-in for AdColony's V4VC (rewarded) ad (no registry serves it): plays in its zone through
// AdColony, which then rewards the zone's currency.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd
{
	private AdColonyAdListener m_listener = null;

	public AdColonyV4VCAd(String zoneId)
	{
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener)
	{
		m_listener = listener;
		return this;
	}

	public void show()
	{
		AdColony.play(this, true, m_listener);
	}
}
