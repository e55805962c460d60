// Stand-in for the Tapjoy SDK's TJPlacement: requests content for its placement name from the
// stand-in's content server (Tapjoy), fails while the SDK is not connected, and shows ready content.
package com.tapjoy;

import android.content.Context;

public class TJPlacement
{
	private final String m_name;
	private final TJPlacementListener m_listener;
	private boolean m_available = false;
	private boolean m_ready = false;

	public TJPlacement(Context context, String name, TJPlacementListener listener)
	{
		m_name = name;
		m_listener = listener;
	}

	public String getName()
	{
		return m_name;
	}

	public boolean isContentAvailable()
	{
		return m_available;
	}

	public boolean isContentReady()
	{
		return m_ready;
	}

	public void requestContent()
	{
		final TJPlacement placement = this;
		Tapjoy.post(new Runnable()
		{
			public void run()
			{
				if (!Tapjoy.s_connected)
				{
					m_listener.onRequestFailure(placement, new TJError("not connected"));
					return;
				}
				m_available = Tapjoy.s_content.contains(m_name);
				m_listener.onRequestSuccess(placement);
				if (m_available)
				{
					m_ready = true;
					m_listener.onContentReady(placement);
				}
			}
		});
	}

	public void showContent()
	{
		if (!m_ready)
			return;
		// Content is shown once.
		m_ready = false;
		m_available = false;
		Tapjoy.s_content.remove(m_name);
		Tapjoy.s_shown = this;
		m_listener.onContentShow(this);
	}

	void dismissed()
	{
		m_listener.onContentDismiss(this);
	}
}
