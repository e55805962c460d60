// Stand-in for the Play Billing library's BillingResult (the real library talks only to the Play Store app,
// which these machines lack): a response code and its message.
package com.android.billingclient.api;

public class BillingResult
{
	private final int m_responseCode;
	private final String m_debugMessage;

	BillingResult(int responseCode, String debugMessage)
	{
		m_responseCode = responseCode;
		m_debugMessage = debugMessage;
	}

	public int getResponseCode()
	{
		return m_responseCode;
	}

	public String getDebugMessage()
	{
		return m_debugMessage;
	}
}
