// Stand-in for the Play Billing library's PurchasesResponseListener (the real library talks only to the Play Store app,
// which these machines lack): given the owned purchases of one type.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener
{
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
