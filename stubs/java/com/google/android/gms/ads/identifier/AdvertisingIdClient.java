// Stand-in for Google Play services' AdvertisingIdClient (the real one asks the Google Play services
// app, which these machines lack): one advertising id per app install, kept in its preferences, with
// ad tracking not limited, the setting's default.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class AdvertisingIdClient
{
	public static final class Info
	{
		private final String m_id;
		private final boolean m_limitAdTracking;

		public Info(String id, boolean limitAdTracking)
		{
			m_id = id;
			m_limitAdTracking = limitAdTracking;
		}

		public String getId()
		{
			return m_id;
		}

		public boolean isLimitAdTrackingEnabled()
		{
			return m_limitAdTracking;
		}
	}

	public static Info getAdvertisingIdInfo(Context context) throws IOException
	{
		SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("com.google.android.gms.ads.identifier", Context.MODE_PRIVATE);
		// Never throws here, even on the main thread, where the real call throws
		// IllegalStateException.
		String id = prefs.getString("id", null);
		if (id == null)
		{
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).apply();
		}
		return new Info(id, prefs.getBoolean("limitAdTracking", false));
	}
}
