// Stand-in for Chartboost's error types (no registry serves it): why an impression failed to
// load, and the click error type the delegate names.
package com.chartboost.sdk.Model;

public class CBError
{
	public enum CBImpressionError
	{
		NO_AD_FOUND,
		NO_HOST_ACTIVITY
	}

	public enum CBClickError
	{
	}
}
