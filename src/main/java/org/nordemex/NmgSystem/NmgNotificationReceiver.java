package org.nordemex.NmgSystem;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives boot-completed and the local and push notification intents, and hands each to
 * NmgNotificationReceiverService, keeping the device awake until the service completes it.
 */
public class NmgNotificationReceiver extends WakefulBroadcastReceiver
{
	private static final String TAG = "NmgNotificationReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		NmgDebug.v(TAG, "onReceive: [intent=" + intent + "]");

		// Redirects the same intent to the service, so the action and all extras reach it
		// unchanged.
		intent.setComponent(new ComponentName(context.getPackageName(), NmgNotificationReceiverService.class.getName()));
		// Holds a wake lock until the service calls completeWakefulIntent for this intent.
		startWakefulService(context, intent);
	}
}
