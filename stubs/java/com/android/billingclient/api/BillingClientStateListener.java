// Stand-in for the Play Billing library's BillingClientStateListener (the real library talks only to the Play Store app,
// which these machines lack): told when the connection to the store is set up or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener
{
	void onBillingSetupFinished(BillingResult billingResult);

	void onBillingServiceDisconnected();
}
