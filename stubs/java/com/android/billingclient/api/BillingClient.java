// Stand-in for the Play Billing library's BillingClient (the real library talks only to the Play Store
// app, which these machines lack). It plays the store: it starts with no catalogue, nothing owned and
// no account to pay with, so every purchase flow ends unpaid. Only a test's own calls (addProduct,
// addOwnedPurchase) give it products or owned purchases. It answers its listeners on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BillingClient
{
	public static final class BillingResponseCode
	{
		public static final int FEATURE_NOT_SUPPORTED = -2;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int USER_CANCELED = 1;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_UNAVAILABLE = 4;
		public static final int DEVELOPER_ERROR = 5;
		public static final int ERROR = 6;
		public static final int ITEM_ALREADY_OWNED = 7;
		public static final int ITEM_NOT_OWNED = 8;
	}

	public static final class ConnectionState
	{
		public static final int DISCONNECTED = 0;
		public static final int CONNECTING = 1;
		public static final int CONNECTED = 2;
		public static final int CLOSED = 3;
	}

	public static final class SkuType
	{
		public static final String INAPP = "inapp";
		public static final String SUBS = "subs";
	}

	public static final class FeatureType
	{
		public static final String SUBSCRIPTIONS = "subscriptions";
	}

	// The store's own state, shared by every client as the store app would be: its catalogue and
	// the owned purchases, each by SKU type.
	private static final HashMap<String, HashMap<String, SkuDetails>> s_catalogue = new HashMap<String, HashMap<String, SkuDetails>>();
	private static final HashMap<String, List<Purchase>> s_owned = new HashMap<String, List<Purchase>>();

	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	private final PurchasesUpdatedListener m_listener;
	private int m_connectionState = ConnectionState.DISCONNECTED;

	private BillingClient(PurchasesUpdatedListener listener)
	{
		m_listener = listener;
	}

	/** A test's call: puts a product in the store's catalogue. */
	public static void addProduct(String skuType, String sku, String price, long priceAmountMicros, String priceCurrencyCode)
	{
		catalogue(skuType).put(sku, new SkuDetails(sku, skuType, price, priceAmountMicros, priceCurrencyCode));
	}

	/** A test's call: gives the account a purchase it owns. */
	public static void addOwnedPurchase(String skuType, Purchase purchase)
	{
		owned(skuType).add(purchase);
	}

	/** The purchases the account still owns (consumed ones are gone). */
	public static List<Purchase> getOwnedPurchases(String skuType)
	{
		return new ArrayList<Purchase>(owned(skuType));
	}

	/** Empties the store: no catalogue, nothing owned. */
	public static void reset()
	{
		s_catalogue.clear();
		s_owned.clear();
	}

	private static HashMap<String, SkuDetails> catalogue(String skuType)
	{
		if (!s_catalogue.containsKey(skuType))
		{
			s_catalogue.put(skuType, new HashMap<String, SkuDetails>());
		}
		return s_catalogue.get(skuType);
	}

	private static List<Purchase> owned(String skuType)
	{
		if (!s_owned.containsKey(skuType))
		{
			s_owned.put(skuType, new ArrayList<Purchase>());
		}
		return s_owned.get(skuType);
	}

	private static Purchase findOwned(String purchaseToken)
	{
		for (List<Purchase> purchases : s_owned.values())
		{
			for (Purchase purchase : purchases)
			{
				if (purchase.getPurchaseToken().equals(purchaseToken))
				{
					return purchase;
				}
			}
		}
		return null;
	}

	// Answers on the main thread; a client whose connection was ended gets no more answers.
	private void answer(final Runnable runnable)
	{
		m_mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (m_connectionState != ConnectionState.CLOSED)
				{
					runnable.run();
				}
			}
		});
	}

	public static Builder newBuilder(Context context)
	{
		// The context is dropped, so a null one passes here; the library's build() rejects it.
		return new Builder();
	}

	public void startConnection(final BillingClientStateListener listener)
	{
		m_connectionState = ConnectionState.CONNECTING;
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				m_connectionState = ConnectionState.CONNECTED;
				listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
			}
		});
	}

	public void endConnection()
	{
		m_connectionState = ConnectionState.CLOSED;
	}

	public boolean isReady()
	{
		return m_connectionState == ConnectionState.CONNECTED;
	}

	public int getConnectionState()
	{
		return m_connectionState;
	}

	public BillingResult isFeatureSupported(String feature)
	{
		boolean supported = FeatureType.SUBSCRIPTIONS.equals(feature);
		return new BillingResult(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED, "");
	}

	/**
	 * Answers even when the client is not connected, as do isFeatureSupported,
	 * queryPurchasesAsync, launchBillingFlow, consumeAsync and acknowledgePurchase; the library
	 * gives SERVICE_DISCONNECTED until setup has finished.
	 */
	public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener)
	{
		final List<SkuDetails> details = new ArrayList<SkuDetails>();
		HashMap<String, SkuDetails> catalogue = catalogue(params.getSkuType());
		for (String sku : params.getSkusList())
		{
			if (catalogue.containsKey(sku))
			{
				details.add(catalogue.get(sku));
			}
		}
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), details);
			}
		});
	}

	public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener)
	{
		final List<Purchase> purchases = getOwnedPurchases(skuType);
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), purchases);
			}
		});
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params)
	{
		SkuDetails details = params.getSkuDetails();
		List<Purchase> ownedOfSku = new ArrayList<Purchase>();
		for (Purchase purchase : owned(details.getType()))
		{
			if (purchase.getSkus().contains(details.getSku()))
			{
				ownedOfSku.add(purchase);
			}
		}

		final BillingResult result;
		final List<Purchase> purchases;
		if (!ownedOfSku.isEmpty())
		{
			result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
			purchases = ownedOfSku;
		}
		else if (!catalogue(details.getType()).containsKey(details.getSku()))
		{
			result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Item not in the catalogue");
			purchases = null;
		}
		else
		{
			// No account to pay with: the flow closes unpaid.
			result = new BillingResult(BillingResponseCode.USER_CANCELED, "Not paid");
			purchases = null;
		}
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				m_listener.onPurchasesUpdated(result, purchases);
			}
		});
		return new BillingResult(BillingResponseCode.OK, "");
	}

	public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener)
	{
		Purchase purchase = findOwned(params.getPurchaseToken());
		if (purchase != null)
		{
			for (List<Purchase> purchases : s_owned.values())
			{
				purchases.remove(purchase);
			}
		}
		final BillingResult result = new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onConsumeResponse(result, params.getPurchaseToken());
			}
		});
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener)
	{
		Purchase purchase = findOwned(params.getPurchaseToken());
		if (purchase != null)
		{
			purchase.m_acknowledged = true;
		}
		final BillingResult result = new BillingResult(purchase != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED, "");
		answer(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onAcknowledgePurchaseResponse(result);
			}
		});
	}

	public static class Builder
	{
		private PurchasesUpdatedListener m_listener;

		public Builder enablePendingPurchases()
		{
			// Does nothing; the library's build() throws unless this was called.
			return this;
		}

		public Builder setListener(PurchasesUpdatedListener listener)
		{
			m_listener = listener;
			return this;
		}

		public BillingClient build()
		{
			// A missing listener is not rejected here, unlike the library, whose build() throws.
			return new BillingClient(m_listener);
		}
	}
}
