// Stand-in for Google Play services' Api: names an API a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api
{
	private final String m_name;

	public Api(String name)
	{
		m_name = name;
	}

	@Override
	public String toString()
	{
		return m_name;
	}
}
