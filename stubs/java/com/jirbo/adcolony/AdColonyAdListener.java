// Stand-in for AdColony's ad listener (no registry serves it).
package com.jirbo.adcolony;

public interface AdColonyAdListener
{
	void onAdColonyAdStarted(AdColonyAd ad);
	void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
