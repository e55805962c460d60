// Stand-in for Chartboost's delegate base class (no registry serves it): the callbacks the
// Chartboost stand-in makes, each doing nothing until overridden.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate
{
	public boolean shouldRequestInterstitial(String location)
	{
		return true;
	}

	public boolean shouldDisplayInterstitial(String location)
	{
		return true;
	}

	public void didCacheInterstitial(String location)
	{
	}

	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
	{
	}

	public void didDisplayInterstitial(String location)
	{
	}

	public void didCloseInterstitial(String location)
	{
	}

	public void didClickInterstitial(String location)
	{
	}

	public void didDismissInterstitial(String location)
	{
	}
}
