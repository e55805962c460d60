// Stand-in for Google Play services' GooglePlayServicesUtil. The Google Play services app is absent
// here and the stand-ins under stubs/ take its place, so the services count as available; none of
// their errors can be made good by the user, who has no services app to install or update.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}

	public static String getErrorString(int errorCode)
	{
		// The real call gives the code's name, such as SERVICE_MISSING.
		return "ConnectionResult " + errorCode;
	}

	public static boolean isUserRecoverableError(int errorCode)
	{
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode)
	{
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + errorCode).create();
	}
}
