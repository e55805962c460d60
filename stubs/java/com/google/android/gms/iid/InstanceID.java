// Stand-in for Google Play services' InstanceID (the real one talks only to the Google Play
// services app, which these machines lack): one id per app install, kept in its preferences.
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;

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
}
