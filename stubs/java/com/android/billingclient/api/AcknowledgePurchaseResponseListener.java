// Stand-in for the Play Billing library's AcknowledgePurchaseResponseListener (the real library talks only to the Play Store app,
// which these machines lack): told how acknowledging a purchase ended.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener
{
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
