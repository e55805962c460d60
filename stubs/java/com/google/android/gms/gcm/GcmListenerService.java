// Stand-in for Google Play services' GcmListenerService (gcm is not served): a started service that
// takes the message intent handed on by the app's wakeful receiver, calls the matching callback with
// the message's data, then lets the receiver release its wake lock.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.WakefulBroadcastReceiver;

public abstract class GcmListenerService extends Service
{
	public void onMessageReceived(String from, Bundle data)
	{
	}

	public void onDeletedMessages()
	{
	}

	public void onSendError(String msgId, String error)
	{
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			Bundle data = (intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
			String messageType = data.getString("message_type");

			if ("deleted_messages".equals(messageType))
			{
				onDeletedMessages();
			}
			else if ("send_error".equals(messageType))
			{
				onSendError(data.getString("google.message_id"), data.getString("error"));
			}
			else
			{
				// The sender and the delivery's own keys are not part of the message's data.
				String from = data.getString("from");
				data.remove("from");
				data.remove("message_type");
				data.remove("android.support.content.wakelockid");
				// This stub calls the callbacks on the main thread; the real service calls them on
				// a background thread.
				onMessageReceived(from, data);
			}

			WakefulBroadcastReceiver.completeWakefulIntent(intent);
		}

		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}
}
