// Stand-in for the Play Billing library's BillingFlowParams (the real library talks only to the Play Store app,
// which these machines lack): names the product a purchase flow is for.
package com.android.billingclient.api;

public class BillingFlowParams
{
	private SkuDetails m_skuDetails;

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public SkuDetails getSkuDetails()
	{
		return m_skuDetails;
	}

	public static class Builder
	{
		private final BillingFlowParams m_params = new BillingFlowParams();

		public Builder setSkuDetails(SkuDetails skuDetails)
		{
			m_params.m_skuDetails = skuDetails;
			return this;
		}

		public BillingFlowParams build()
		{
			return m_params;
		}
	}
}
