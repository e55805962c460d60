/*
 * Routes in-app purchase requests to a store-specific purchase observer and passes activity resume
 * and result events on to it. Initialise registers this object for those two broadcast events and
 * creates an NmgGoogleObserver only when the current marketplace provider is Google Play. The
 * observer sits in a static field shared by all instances, and each wrapper method checks it for
 * null and otherwise returns a fallback of failed, false or null. Deinitialise disposes the
 * observer and unregisters the listener, so Initialise must run again before purchases work.
 */
package org.nordemex.NmgIAP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;
import org.nordemex.NmgSystem.NmgMarketplace;

public class NmgIAP implements NmgActivityEventsReceiver
{
	/**
	 * Result codes returned by PurchaseItem; only PURCHASE_ITEM_REQUESTED adds to the transaction
	 * count.
	 */
	public static final int PURCHASE_ITEM_INVALID = 0;
	public static final int PURCHASE_ITEM_FAILED = 1;
	public static final int PURCHASE_ITEM_ALREADY_OWNED = 2;
	public static final int PURCHASE_ITEM_MELDELIX_CHECK_DEFFERED = 3;
	public static final int PURCHASE_ITEM_MELDELIX_CHECK_BLOCKED = 4;
	public static final int PURCHASE_ITEM_REQUESTED = 5;

	/**
	 * This class only ever increments the count, once per request the observer accepts.
	 */
	public static int s_numTransactions = 0;

	static
	{
		// Passes the class object to native code once, when the class is first loaded.
		onNativeInit(NmgIAP.class);
	}

	private static native void onNativeInit(Class<?> classObject);

	public static native void OnServiceConnected(int responseCode, boolean billingSupported, boolean subscriptionSupported);
	public static native void OnBuyFeatureComplete(String productId);
	public static native void OnBuyFeatureCanceled(String productId);
	public static native void OnBuyFeatureFailed(String productId);
	public static native void OnBuyFeatureAlreadyOwned(String productId);
	public static native void OnBuyFeatureRefundComplete(String productId);
	public static native void OnBuyFeatureRestored(String productId);
	public static native boolean IsProductConsumable(String productId);
	public static native void OnStartAsyncOperation();
	public static native void OnFinishAsyncOperation();
	public static native void OnBuyFeatureReceiptValidated(String productId, String receipt, String signature);
	public static native boolean VerifyPurchase(String signedData, String signature, String productId);

	public interface NmgPurchaseObserver
	{
		public int RequestPurchase(String name, String developerPayload);
		public boolean GetIsItemPurchased(String name);
		public void RestorePurchases();
		public String GetLocalisedPriceString(String name);
		public String GetLocalisedPriceStringWithSymbol(String name);
		public String GetLocalisedPriceStringISOCurrencyCode(String name);
		public void SetProductListDictionary(String productListDictionary);
		public void Dispose();
		public void onActivityResume();
		public boolean onActivityResult(int requestCode, int resultCode, Intent data);
	}

	/**
	 * Stays null unless Initialise ran under Google Play, and becomes null again after
	 * Deinitialise.
	 */
	private static NmgPurchaseObserver s_purchaseObserver;
	private static final String TAG = "NmgIAP";

	/* =============================== MEMBER FUNCTIONS =============================== */

	public void Initialise(Activity activity)
	{
		NmgDebug.i(TAG, "Initialise");
		// Listen for resume and activity result events
		NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME | NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);
		NmgDebug.i(TAG, String.format("Market used: %s", NmgMarketplace.MarketProvider.GetName(NmgMarketplace.GetCurrentProvider())));
		// Google Play is served by the Google observer
		if (NmgMarketplace.GetCurrentProvider() == NmgMarketplace.MarketProvider.GOOGLE_PLAY)
		{
			// Other providers leave the field as it was, so after a fresh start every call gets
			// its fallback value.
			s_purchaseObserver = new NmgGoogleObserver(activity);
		}
	}

	public void Deinitialise()
	{
		if (s_purchaseObserver != null)
		{
			// The observer is disposed before the reference is dropped, so it can release whatever
			// it holds.
			s_purchaseObserver.Dispose();
		}

		s_purchaseObserver = null;
		// Unregistering stops resume and result events from reaching an instance whose observer is
		// gone.
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
	}

	public void SetProductListDictionary(String dictionary)
	{
		if (s_purchaseObserver != null)
		{
			s_purchaseObserver.SetProductListDictionary(dictionary);
		}
	}

	public void RestorePurchases()
	{
		if (s_purchaseObserver != null)
		{
			s_purchaseObserver.RestorePurchases();
		}
	}

	public int PurchaseItem(String name, String developerPayload)
	{
		NmgDebug.i(TAG, "PurchaseItem: " + NmgMarketplace.MarketProvider.GetName(NmgMarketplace.GetCurrentProvider()) + " ("+name+")");
		// Without an observer the purchase reports PURCHASE_ITEM_FAILED and nothing is counted.
		int result = PURCHASE_ITEM_FAILED;

		if (s_purchaseObserver != null)
		{
			result = s_purchaseObserver.RequestPurchase(name, developerPayload);
		}

		// For example, two requests that both return PURCHASE_ITEM_REQUESTED make
		// GetNumTransactionsInProgess return 2.
		if (result == PURCHASE_ITEM_REQUESTED)
		{
			++s_numTransactions;
		}

		return result;
	}

	public boolean GetIsItemPurchased(String name)
	{
		NmgDebug.i(TAG, "GetIsItemPurchased: " + NmgMarketplace.MarketProvider.GetName(NmgMarketplace.GetCurrentProvider()) + " ("+name+")");

		if (s_purchaseObserver != null)
		{
			return s_purchaseObserver.GetIsItemPurchased(name);
		}

		// Without an observer every item reads as not purchased.
		return false;
	}

	public String GetLocalisedPriceString(String name)
	{
		if (s_purchaseObserver != null)
		{
			return s_purchaseObserver.GetLocalisedPriceString(name);
		}

		// Null means no price is available because no store observer exists.
		return null;
	}

	public String GetLocalisedPriceStringWithSymbol(String name)
	{
		if (s_purchaseObserver != null)
		{
			return s_purchaseObserver.GetLocalisedPriceStringWithSymbol(name);
		}

		return null;
	}

	public String GetLocalisedPriceStringISOCurrencyCode(String name)
	{
		if (s_purchaseObserver != null)
		{
			return s_purchaseObserver.GetLocalisedPriceStringISOCurrencyCode(name);
		}

		return null;
	}

	public int GetNumTransactionsInProgess()
	{
		return s_numTransactions;
	}

	// NmgActivityEventsReceiver

	@Override
	public boolean handleActivityEvents(int event, Activity activity,	Intent intent, Bundle extras)
	{
		switch (event)
		{
			// Activity result
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
			{
				// The codes come in the extras bundle rather than as parameters, and Bundle.getInt
				// yields 0 for a missing key.
				int requestCode = extras.getInt("requestCode");
				int resultCode = extras.getInt("resultCode");

				// The && short-circuits, so the observer is only asked when it exists; true
				// reports the result as consumed.
				if (s_purchaseObserver != null && s_purchaseObserver.onActivityResult(requestCode, resultCode, intent))
				{
					NmgDebug.v(TAG, "onActivityResult consumed by NmgGoogleObserver.");
					return true;
				}
			} break;

			// Activity resume
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESUME:
			{
				if (s_purchaseObserver != null)
				{
					// The resume event is always passed on, and the method still returns false for
					// it.
					s_purchaseObserver.onActivityResume();
				}
			} break;
		}

		// False is returned for resume events, results the observer does not handle, and any other
		// event.
		return false;
	}
}
