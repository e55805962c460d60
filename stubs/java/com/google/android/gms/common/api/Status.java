// Stand-in for Google Play services' Status: a call's status code and message.
package com.google.android.gms.common.api;

public final class Status
{
	private final int m_statusCode;
	private final String m_statusMessage;

	public Status(int statusCode, String statusMessage)
	{
		m_statusCode = statusCode;
		m_statusMessage = statusMessage;
	}

	public int getStatusCode()
	{
		return m_statusCode;
	}

	public String getStatusMessage()
	{
		return m_statusMessage;
	}

	public boolean isSuccess()
	{
		// The real Status also counts negative codes as success.
		return m_statusCode == 0;
	}

	@Override
	public String toString()
	{
		return m_statusCode + " " + m_statusMessage;
	}
}
