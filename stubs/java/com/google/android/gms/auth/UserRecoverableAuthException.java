// Stand-in for Google Play services' UserRecoverableAuthException: a token request the user can
// make good through the activity its intent starts.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
	private final Intent m_intent;

	public UserRecoverableAuthException(String message, Intent intent)
	{
		super(message);
		m_intent = intent;
	}

	public Intent getIntent()
	{
		return (m_intent != null) ? new Intent(m_intent) : null;
	}
}
