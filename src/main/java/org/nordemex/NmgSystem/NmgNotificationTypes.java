package org.nordemex.NmgSystem;

import android.content.Context;

/**
 * The actions that tell local and push notifications apart on their way through
 * NmgNotificationReceiver; the package name makes them the app's own.
 */
public class NmgNotificationTypes
{
	public static String GetLocalNotificationIntentName(Context context)
	{
		// For package a.b this gives "a.b.NmgLocalNotification".
		return context.getPackageName() + ".NmgLocalNotification";
	}

	public static String GetPushNotificationIntentName(Context context)
	{
		return context.getPackageName() + ".NmgPushNotification";
	}
}
