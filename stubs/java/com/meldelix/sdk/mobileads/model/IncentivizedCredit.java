// Stand-in for the Meldelix mobile ads SDK's IncentivizedCredit: a credit earned in an ad slot.
package com.meldelix.sdk.mobileads.model;

public class IncentivizedCredit
{
	private final String m_adSlotName;

	public IncentivizedCredit(String adSlotName)
	{
		m_adSlotName = adSlotName;
	}

	public String getAdSlotName()
	{
		return m_adSlotName;
	}
}
