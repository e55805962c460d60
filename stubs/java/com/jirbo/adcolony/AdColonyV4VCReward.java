// Stand-in for AdColony's V4VC reward (no registry serves it): the zone's currency and amount.
package com.jirbo.adcolony;

public class AdColonyV4VCReward
{
	private final String m_name;
	private final int m_amount;

	AdColonyV4VCReward(String name, int amount)
	{
		m_name = name;
		m_amount = amount;
	}

	public boolean success()
	{
		// Always true in this stub; the real reward reports whether it was granted.
		return true;
	}

	public String name()
	{
		return m_name;
	}

	public int amount()
	{
		return m_amount;
	}
}
