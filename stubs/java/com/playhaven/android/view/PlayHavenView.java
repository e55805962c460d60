// Stand-in for PlayHaven's content view (no registry serves it): shows the network's content for
// a placement and tells its listener how it was dismissed, or that the content is missing. A
// test's call stands for the user's choice in the content (dismissView).
package com.playhaven.android.view;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.playhaven.android.PlayHaven;
import com.playhaven.android.PlayHavenException;
import com.playhaven.android.data.Reward;

import java.util.ArrayList;

public class PlayHavenView extends FrameLayout
{
	public enum DismissType
	{
		Emergency,
		NoThanks,
		SelfClose,
		Reward,
		Purchase,
		Launch,
		OptIn,
		BackButton
	}

	private final String m_placementTag;
	private final PlayHavenListener m_listener;
	private boolean m_done = false;

	PlayHavenView(Context context, String placementTag, PlayHavenListener listener)
	{
		super(context);
		m_placementTag = placementTag;
		m_listener = listener;
	}

	public String getPlacementTag()
	{
		return m_placementTag;
	}

	// Loads the placement's content; missing content fails the view.
	void load()
	{
		if (PlayHaven.getContent(m_placementTag) == null)
		{
			m_done = true;
			m_listener.viewFailed(this, new PlayHavenException("No content for placement " + m_placementTag));
		}
	}

	/** A test's call (and the back key's): the user leaves the content this way. */
	public void dismissView(DismissType dismissType)
	{
		if (!m_done)
		{
			m_done = true;
			Bundle data = new Bundle();
			data.putParcelableArrayList("data.reward", new ArrayList<Reward>());
			m_listener.viewDismissed(this, dismissType, data);
		}
	}
}
