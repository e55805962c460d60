// Stand-in for AdColony's ad availability listener (no registry serves it).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener
{
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
