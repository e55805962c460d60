package org.nordemex.NmgIAP.Common;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * What the store has told the purchase observer: the SKU details and the owned purchases, each
 * kept by SKU.
 */
public class Inventory
{
	private final HashMap<String, SkuDetails> m_skuDetails = new HashMap<String, SkuDetails>();
	private final HashMap<String, Purchase> m_purchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku)
	{
		return m_skuDetails.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku)
	{
		return m_skuDetails.get(sku);
	}

	public void addSkuDetails(SkuDetails details)
	{
		// Details for a SKU already held replace the earlier ones.
		m_skuDetails.put(details.getSku(), details);
	}

	public boolean hasPurchase(String sku)
	{
		return m_purchases.containsKey(sku);
	}

	/**
	 * Kept under the SKU given, not one read from the purchase; a second purchase for the same SKU
	 * replaces the first.
	 */
	public void addPurchase(Purchase purchase, String sku)
	{
		m_purchases.put(sku, purchase);
	}

	public Purchase getPurchase(String sku)
	{
		return m_purchases.get(sku);
	}

	public void erasePurchase(String sku)
	{
		m_purchases.remove(sku);
	}

	/**
	 * A copy in no set order; changing it leaves the inventory as it is.
	 */
	public List<String> getAllOwnedSkus()
	{
		return new ArrayList<String>(m_purchases.keySet());
	}
}
