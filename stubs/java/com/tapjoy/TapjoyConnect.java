// Stand-in for the Tapjoy SDK's TapjoyConnect (its 10.x offer-wall form): connects with the app id
// and secret key it is given (either missing, no connection), keeps the user id and whether the
// app is paused, and shows the offer wall while connected (else the offers request fails). The wall
// stays open until a test closes it (closeOffers).
package com.tapjoy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Hashtable;

public class TapjoyConnect
{
	/** The view type reported for the offer wall. */
	public static final int VIEW_OFFER_WALL = 1;

	private static TapjoyConnect s_instance = null;

	private final boolean m_connected;
	private TapjoyViewNotifier m_viewNotifier = null;
	private String m_userID = null;
	private boolean m_paused = false;
	private boolean m_offersOpen = false;

	private TapjoyConnect(String appId, String secretKey)
	{
		m_connected = appId != null && appId.length() > 0 && secretKey != null && secretKey.length() > 0;
	}

	public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> flags, final TapjoyConnectNotifier notifier)
	{
		final TapjoyConnect connect = new TapjoyConnect(appId, secretKey);
		s_instance = connect;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				TapjoyLog.i("TapjoyConnect", "connect: " + connect.m_connected);
				if (connect.m_connected)
					notifier.connectSuccess();
				else
					notifier.connectFail();
			}
		});
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return s_instance;
	}

	public static void enableLogging(boolean enable)
	{
		TapjoyLog.enableLogging(enable);
	}

	public void setTapjoyViewNotifier(TapjoyViewNotifier notifier)
	{
		m_viewNotifier = notifier;
	}

	public void setUserID(String userID)
	{
		m_userID = userID;
	}

	public void appPause()
	{
		m_paused = true;
	}

	public void appResume()
	{
		m_paused = false;
	}

	public void showOffers(final TapjoyOffersNotifier notifier)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!m_connected)
				{
					notifier.getOffersResponseFailed("Not connected to Tapjoy.");
					return;
				}
				TapjoyLog.i("TapjoyConnect", "offers for user " + m_userID);
				m_offersOpen = true;
				if (m_viewNotifier != null)
				{
					m_viewNotifier.viewWillOpen(VIEW_OFFER_WALL);
					m_viewNotifier.viewDidOpen(VIEW_OFFER_WALL);
				}
				notifier.getOffersResponse();
			}
		});
	}

	/** Tests: the user closes the offer wall. */
	public void closeOffers()
	{
		if (!m_offersOpen)
			return;
		m_offersOpen = false;
		if (m_viewNotifier != null)
		{
			m_viewNotifier.viewWillClose(VIEW_OFFER_WALL);
			m_viewNotifier.viewDidClose(VIEW_OFFER_WALL);
		}
	}

	/** For tests. */
	public boolean isOffersOpen()
	{
		return m_offersOpen;
	}

	/** For tests. */
	public String getUserID()
	{
		return m_userID;
	}

	/** For tests. */
	public boolean isPaused()
	{
		return m_paused;
	}
}
