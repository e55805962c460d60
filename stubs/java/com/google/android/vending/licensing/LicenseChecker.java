// Stand-in for the licensing library's LicenseChecker. The licence server is not here, and its
// stand-in always refuses: every check answers dontAllow(Policy.NOT_LICENSED).
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	private final Policy m_policy;

	public LicenseChecker(Context context, Policy policy, String encodedPublicKey)
	{
		m_policy = policy;
	}

	public synchronized void checkAccess(LicenseCheckerCallback callback)
	{
		// This stub ignores the policy and the key; the real checker first allows at once when its
		// policy already allows.
		callback.dontAllow(Policy.NOT_LICENSED);
	}
}
