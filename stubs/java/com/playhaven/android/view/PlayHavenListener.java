// Stand-in for PlayHaven's view listener (no registry serves it).
package com.playhaven.android.view;

import android.os.Bundle;

import com.playhaven.android.PlayHavenException;

public interface PlayHavenListener
{
	void viewDismissed(PlayHavenView view, PlayHavenView.DismissType dismissType, Bundle data);
	void viewFailed(PlayHavenView view, PlayHavenException exception);
}
