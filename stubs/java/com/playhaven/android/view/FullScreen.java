// Stand-in for PlayHaven's full-screen content activity (no registry serves it): shows the
// placement's content and finishes with the placement, the dismiss type and its data (RESULT_OK),
// or with the failure (RESULT_CANCELED).
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.playhaven.android.Placement;
import com.playhaven.android.PlayHavenException;

public class FullScreen extends Activity
{
	private static final String EXTRA_PLACEMENT_TAG = "placementTag";
	private static final String EXTRA_FLAGS = "flags";

	private PlayHavenView m_view = null;

	public static Intent createIntent(Context context, String placementTag, int flags)
	{
		Intent intent = new Intent(context, FullScreen.class);
		intent.putExtra(EXTRA_PLACEMENT_TAG, placementTag);
		intent.putExtra(EXTRA_FLAGS, flags);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final String placementTag = getIntent().getStringExtra(EXTRA_PLACEMENT_TAG);
		m_view = new PlayHavenView(this, placementTag, new PlayHavenListener()
		{
			public void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data)
			{
				Intent result = resultFor(placementTag);
				result.putExtra("dismissType", dismissType);
				result.putExtra("data", data);
				setResult(RESULT_OK, result);
				finish();
			}

			public void viewFailed(PlayHavenView view, PlayHavenException exception)
			{
				Intent result = resultFor(placementTag);
				result.putExtra("exception", exception);
				setResult(RESULT_CANCELED, result);
				finish();
			}
		});
		setContentView(m_view);
		m_view.load();
	}

	private static Intent resultFor(String placementTag)
	{
		Intent result = new Intent();
		result.putExtra(EXTRA_PLACEMENT_TAG, placementTag);
		result.putExtra("placement", new Placement(placementTag));
		return result;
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
