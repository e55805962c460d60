// Stand-in for Google Play services' InstanceID (the real one talks only to the Google Play
// services app, which these machines lack): one id per app install, kept in its preferences, and one
// token per sender and scope, kept there too until it is deleted.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;

import java.util.UUID;

public class InstanceID
{
	private final SharedPreferences m_prefs;

	private InstanceID(Context context)
	{
		m_prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.iid", Context.MODE_PRIVATE);
	}

	public static InstanceID getInstance(Context context)
	{
		return new InstanceID(context);
	}

	public String getId()
	{
		String id = m_prefs.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			m_prefs.edit().putString("id", id).apply();
		}
		return id;
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException
	{
		String key = "token|" + authorizedEntity + "|" + scope;
		String token = m_prefs.getString(key, null);
		if (token == null)
		{
			// This stub makes the token itself and never throws; the real one fetches it from the
			// server and can throw IOException.
			token = UUID.randomUUID().toString();
			m_prefs.edit().putString(key, token).apply();
		}
		return token;
	}

	public void deleteToken(String authorizedEntity, String scope) throws IOException
	{
		m_prefs.edit().remove("token|" + authorizedEntity + "|" + scope).apply();
	}
}
