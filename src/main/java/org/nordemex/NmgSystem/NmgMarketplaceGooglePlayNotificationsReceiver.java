package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class NmgMarketplaceGooglePlayNotificationsReceiver extends WakefulBroadcastReceiver
{
	private static final String TAG = "NmgMarketplaceGooglePlayNotificationsReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Explicitly start services provided by current app
		intent.setComponent(new ComponentName(context.getPackageName(),
				NmgMarketplaceGooglePlayNotificationsService.class.getName()));
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent);
		if (isOrderedBroadcast()) {
			// Mark the ordered broadcast as handled.
			setResultCode(Activity.RESULT_OK);
		}
	}
}
