// Stand-in for the Play Billing library's ConsumeResponseListener (the real library talks only to the Play Store app,
// which these machines lack): told how consuming a purchase ended.
package com.android.billingclient.api;

public interface ConsumeResponseListener
{
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
