// Stand-in for Flurry's ad targeting (no registry serves the version this code calls): the user
// cookies sent with a fetch.
package com.flurry.android.ads;

import java.util.Map;

public class FlurryAdTargeting
{
	Map<String, String> m_userCookies = null;

	public void setUserCookies(Map<String, String> userCookies)
	{
		m_userCookies = userCookies;
	}
}
