// Stand-in for Google Play services' ConnectionResult: the status codes of a connection, and a failed
// connection's code with the screen (an Intent) that may resolve it.
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;
	public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
	public static final int SERVICE_DISABLED = 3;
	public static final int SIGN_IN_REQUIRED = 4;
	public static final int INVALID_ACCOUNT = 5;
	public static final int RESOLUTION_REQUIRED = 6;
	public static final int NETWORK_ERROR = 7;
	public static final int INTERNAL_ERROR = 8;
	public static final int SERVICE_INVALID = 9;
	public static final int DEVELOPER_ERROR = 10;
	public static final int LICENSE_CHECK_FAILED = 11;

	private final int m_errorCode;
	private final Intent m_resolution;

	public ConnectionResult(int errorCode, Intent resolution)
	{
		m_errorCode = errorCode;
		m_resolution = resolution;
	}

	public int getErrorCode()
	{
		return m_errorCode;
	}

	public boolean hasResolution()
	{
		return m_resolution != null;
	}

	/** Starts the resolving screen; its answer comes back to the activity's onActivityResult. */
	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException
	{
		// Never throws SendIntentException here; the resolution is an Intent, not the real
		// PendingIntent.
		activity.startActivityForResult(m_resolution, requestCode);
	}
}
