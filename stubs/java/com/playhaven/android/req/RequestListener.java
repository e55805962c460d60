// Stand-in for PlayHaven's request listener (no registry serves it).
package com.playhaven.android.req;

import android.content.Context;

import com.playhaven.android.PlayHavenException;

public interface RequestListener
{
	void handleResponse(Context context, String response);
	void handleResponse(Context context, PlayHavenException exception);
}
