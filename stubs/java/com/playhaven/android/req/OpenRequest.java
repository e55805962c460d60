// Stand-in for PlayHaven's app-open request (no registry serves it): the server answers an empty
// JSON object when the SDK is configured with a token and secret, and an error otherwise.
package com.playhaven.android.req;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;

public class OpenRequest
{
	private RequestListener m_listener = null;

	public void setResponseHandler(RequestListener listener)
	{
		m_listener = listener;
	}

	// The request goes to the network, so the answer comes later on the main thread.
	public void send(final Context context)
	{
		final boolean configured = PlayHaven.isConfigured();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (m_listener == null)
				{
					return;
				}
				if (configured)
				{
					m_listener.handleResponse(context, "{}");
				}
				else
				{
					m_listener.handleResponse(context, new PlayHavenException("No token and secret configured"));
				}
			}
		});
	}
}
