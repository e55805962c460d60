// Stand-in for Google Play services' GooglePlayServicesAvailabilityException: a token request that
// failed because the services are missing or unusable; carries their status code.
package com.google.android.gms.auth;

import android.content.Intent;

public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException
{
	private final int m_connectionStatusCode;

	public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message, Intent intent)
	{
		super(message, intent);
		m_connectionStatusCode = connectionStatusCode;
	}

	public int getConnectionStatusCode()
	{
		return m_connectionStatusCode;
	}
}
