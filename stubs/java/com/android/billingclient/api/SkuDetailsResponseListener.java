// Stand-in for the Play Billing library's SkuDetailsResponseListener (the real library talks only to the Play Store app,
// which these machines lack): given the details of the products asked for.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener
{
	void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
