// Stand-in for the Play Billing library's ConsumeParams (the real library talks only to the Play Store app,
// which these machines lack): names the purchase, by its token.
package com.android.billingclient.api;

public class ConsumeParams
{
	private String m_purchaseToken;

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public String getPurchaseToken()
	{
		return m_purchaseToken;
	}

	public static class Builder
	{
		private final ConsumeParams m_params = new ConsumeParams();

		public Builder setPurchaseToken(String purchaseToken)
		{
			m_params.m_purchaseToken = purchaseToken;
			return this;
		}

		/**
		 * A missing token is not rejected here; the library's build() throws.
		 */
		public ConsumeParams build()
		{
			return m_params;
		}
	}
}
