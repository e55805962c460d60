// Stand-in for Google Play services' GoogleCloudMessaging (gcm is not served, and the real one talks
// only to the Google Play services app, which these machines lack): the app's messaging handle.
// Messages themselves come in as broadcasts that reach a GcmListenerService.
package com.google.android.gms.gcm;

import android.content.Context;

public class GoogleCloudMessaging
{
	private Context m_context;

	private GoogleCloudMessaging(Context context)
	{
		m_context = context.getApplicationContext();
	}

	public static GoogleCloudMessaging getInstance(Context context)
	{
		// A new handle on every call here; the real getInstance hands back one shared instance.
		return new GoogleCloudMessaging(context);
	}

	public void close()
	{
		m_context = null;
	}
}
