// Stand-in for AdColony's ad base class (no registry serves it): an ad of one zone that knows
// whether it was shown.
package com.jirbo.adcolony;

public class AdColonyAd
{
	final String m_zoneId;
	boolean m_shown = false;

	AdColonyAd(String zoneId)
	{
		m_zoneId = zoneId;
	}

	public boolean shown()
	{
		return m_shown;
	}
}
