// Stand-in for PlayHaven's placement (no registry serves it): preloads the network's content for
// its tag and tells its listener whether it loaded. It travels in the full-screen view's result,
// so it is Parcelable (without its listener).
package com.playhaven.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

public class Placement implements Parcelable
{
	private final String m_placementTag;
	private PlacementListener m_listener = null;
	private boolean m_displayable = false;
	private boolean m_fullscreen = false;

	public Placement(String placementTag)
	{
		m_placementTag = placementTag;
	}

	public String getPlacementTag()
	{
		return m_placementTag;
	}

	public void setListener(PlacementListener listener)
	{
		m_listener = listener;
	}

	public PlacementListener getListener()
	{
		return m_listener;
	}

	// The content comes from the network, so the answer comes later on the main thread.
	public void preload(Context context)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Boolean fullscreen = PlayHaven.getContent(m_placementTag);
				if (fullscreen != null)
				{
					m_displayable = true;
					m_fullscreen = fullscreen;
					if (m_listener != null)
					{
						m_listener.contentLoaded(Placement.this);
					}
				}
				else if (m_listener != null)
				{
					m_listener.contentFailed(Placement.this, new PlayHavenException("No content for placement " + m_placementTag));
				}
			}
		});
	}

	public boolean isDisplayable()
	{
		return m_displayable;
	}

	public boolean isFullscreenCompatible()
	{
		return m_fullscreen;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(m_placementTag);
		out.writeInt(m_displayable ? 1 : 0);
		out.writeInt(m_fullscreen ? 1 : 0);
	}

	public static final Parcelable.Creator<Placement> CREATOR = new Parcelable.Creator<Placement>()
	{
		public Placement createFromParcel(Parcel in)
		{
			Placement placement = new Placement(in.readString());
			placement.m_displayable = in.readInt() != 0;
			placement.m_fullscreen = in.readInt() != 0;
			return placement;
		}

		public Placement[] newArray(int size)
		{
			return new Placement[size];
		}
	};
}
