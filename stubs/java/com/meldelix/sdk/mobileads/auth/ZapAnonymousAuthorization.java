// Stand-in for the Meldelix mobile ads SDK's ZapAnonymousAuthorization: one shared anonymous
// authorisation, for the app id it was asked for.
package com.meldelix.sdk.mobileads.auth;

public class ZapAnonymousAuthorization
{
	private static ZapAnonymousAuthorization s_shared = null;

	private final String m_appId;

	private ZapAnonymousAuthorization(String appId)
	{
		m_appId = appId;
	}

	public static ZapAnonymousAuthorization getSharedInstance(String appId)
	{
		if (s_shared == null || !s_shared.m_appId.equals(appId))
			s_shared = new ZapAnonymousAuthorization(appId);
		return s_shared;
	}
}
