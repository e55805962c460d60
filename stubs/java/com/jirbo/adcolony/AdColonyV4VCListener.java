// Stand-in for AdColony's V4VC reward listener (no registry serves it).
package com.jirbo.adcolony;

public interface AdColonyV4VCListener
{
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
