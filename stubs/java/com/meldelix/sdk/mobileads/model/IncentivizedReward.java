// Stand-in for the Meldelix mobile ads SDK's IncentivizedReward: the reward a completed credit gives.
package com.meldelix.sdk.mobileads.model;

public class IncentivizedReward
{
	private final IncentivizedCredit m_credit;

	public IncentivizedReward(IncentivizedCredit credit)
	{
		m_credit = credit;
	}
}
