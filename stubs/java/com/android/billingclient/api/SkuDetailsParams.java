// Stand-in for the Play Billing library's SkuDetailsParams (the real library talks only to the Play Store app,
// which these machines lack): the products, and their type, whose details are asked for.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams
{
	private List<String> m_skusList;
	private String m_skuType;

	public static Builder newBuilder()
	{
		return new Builder();
	}

	public List<String> getSkusList()
	{
		return m_skusList;
	}

	public String getSkuType()
	{
		return m_skuType;
	}

	public static class Builder
	{
		private final SkuDetailsParams m_params = new SkuDetailsParams();

		public Builder setSkusList(List<String> skusList)
		{
			m_params.m_skusList = new ArrayList<String>(skusList);
			return this;
		}

		public Builder setType(String skuType)
		{
			m_params.m_skuType = skuType;
			return this;
		}

		public SkuDetailsParams build()
		{
			return m_params;
		}
	}
}
