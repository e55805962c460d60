// Stand-in for the Play Billing library's PurchasesUpdatedListener (the real library talks only to the Play Store app,
// which these machines lack): told how a purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener
{
	void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
