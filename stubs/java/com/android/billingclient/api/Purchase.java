// Stand-in for the Play Billing library's Purchase (the real library talks only to the Play Store app,
// which these machines lack): a purchase as the store signed it, read from its JSON
// ("productId", "purchaseToken", "purchaseState", "acknowledged") and kept with its signature.
package com.android.billingclient.api;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	public static final class PurchaseState
	{
		public static final int UNSPECIFIED_STATE = 0;
		public static final int PURCHASED = 1;
		public static final int PENDING = 2;
	}

	private final String m_originalJson;
	private final String m_signature;
	private final JSONObject m_json;
	boolean m_acknowledged;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		m_originalJson = jsonPurchaseInfo;
		m_signature = signature;
		m_json = new JSONObject(jsonPurchaseInfo);
		m_acknowledged = m_json.optBoolean("acknowledged");
	}

	public String getOriginalJson()
	{
		return m_originalJson;
	}

	public String getSignature()
	{
		return m_signature;
	}

	/**
	 * Reads only "productId"; the library also reads a "productIds" array when one is present.
	 */
	public ArrayList<String> getSkus()
	{
		ArrayList<String> skus = new ArrayList<String>();
		skus.add(m_json.optString("productId"));
		return skus;
	}

	public String getPurchaseToken()
	{
		return m_json.optString("purchaseToken");
	}

	public int getPurchaseState()
	{
		return m_json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE);
	}

	public boolean isAcknowledged()
	{
		return m_acknowledged;
	}
}
