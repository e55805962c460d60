// Stand-in for the Play Billing library's SkuDetails (the real library talks only to the Play Store app,
// which these machines lack): a product of the store's catalogue and its price, as the store was given it.
package com.android.billingclient.api;

public class SkuDetails
{
	private final String m_sku;
	private final String m_type;
	private final String m_price;
	private final long m_priceAmountMicros;
	private final String m_priceCurrencyCode;

	SkuDetails(String sku, String type, String price, long priceAmountMicros, String priceCurrencyCode)
	{
		m_sku = sku;
		m_type = type;
		m_price = price;
		m_priceAmountMicros = priceAmountMicros;
		m_priceCurrencyCode = priceCurrencyCode;
	}

	public String getSku()
	{
		return m_sku;
	}

	public String getType()
	{
		return m_type;
	}

	public String getPrice()
	{
		return m_price;
	}

	public long getPriceAmountMicros()
	{
		return m_priceAmountMicros;
	}

	public String getPriceCurrencyCode()
	{
		return m_priceCurrencyCode;
	}
}
