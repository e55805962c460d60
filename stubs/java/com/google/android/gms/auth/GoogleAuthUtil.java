// Stand-in for Google Play services' GoogleAuthUtil, which gets OAuth tokens from the Google Play
// services app (absent here). It starts signed out, with no token for any account; a test may hand
// it one with putToken. getToken answers the token held for the account and scope, clearToken drops it.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public final class GoogleAuthUtil
{
	private static final Map<String, String> s_tokens = new HashMap<String, String>();

	private GoogleAuthUtil()
	{
	}

	public static synchronized String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException
	{
		// There is no main-thread check here; the real getToken throws IllegalStateException on
		// the main thread.
		String token = s_tokens.get(accountName + " " + scope);
		if (token == null)
		{
			throw new GoogleAuthException("No token for " + accountName + " with " + scope);
		}
		return token;
	}

	public static synchronized void clearToken(Context context, String token)
	{
		s_tokens.values().remove(token);
	}

	/** For tests: the token that getToken answers for the account and scope. */
	public static synchronized void putToken(String accountName, String scope, String token)
	{
		s_tokens.put(accountName + " " + scope, token);
	}
}
