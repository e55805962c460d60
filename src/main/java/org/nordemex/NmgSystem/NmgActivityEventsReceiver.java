package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Implemented by every module that registers with NmgActivityEventsBroadcast; a true return
 * consumes the events that can be consumed (new intent, result, back, permission result).
 */
public interface NmgActivityEventsReceiver
{
	/**
	 * Called only for the event bits given at registration. For a result, extras holds
	 * "requestCode" and "resultCode".
	 */
	boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle extras);
}
