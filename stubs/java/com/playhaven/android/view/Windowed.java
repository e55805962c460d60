// Stand-in for PlayHaven's windowed content (no registry serves it): a dialog holding the
// placement's content view, which goes away when the content is dismissed or fails.
package com.playhaven.android.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.playhaven.android.PlayHavenException;

public class Windowed extends Dialog
{
	private final PlayHavenView m_view;

	public Windowed(Context context, String placementTag, final PlayHavenListener listener)
	{
		super(context);
		m_view = new PlayHavenView(context, placementTag, new PlayHavenListener()
		{
			public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data)
			{
				dismiss();
				listener.viewDismissed(view, dismissType, data);
			}

			public void viewFailed(PlayHavenView view, PlayHavenException exception)
			{
				dismiss();
				listener.viewFailed(view, exception);
			}
		});
		setContentView(m_view);
	}

	@Override
	public void show()
	{
		super.show();
		m_view.load();
	}

	@Override
	public void onBackPressed()
	{
		m_view.dismissView(PlayHavenView.DismissType.BackButton);
	}

	public PlayHavenView getPlayHavenView()
	{
		return m_view;
	}
}
