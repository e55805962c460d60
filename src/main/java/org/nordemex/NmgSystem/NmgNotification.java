package org.nordemex.NmgSystem;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local and push notifications. Local ones are kept in a scheduled list (one JSON entry per id in
 * private preferences) so they can be scheduled again after a reboot; at its time each reaches
 * NmgNotificationReceiver through the AlarmManager. Push ones go to the receiver at once.
 */
public class NmgNotification
{
	private static final String TAG = "NmgNotification";
	private static final String SCHEDULED_PREFS = "NmgNotificationScheduled";
	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	public static native void SetDeviceToken(String token);

	/**
	 * type is 0 for local and 1 for push; see SafelyInvokeNotificationCallback.
	 */
	private static native void NotificationCallback(int type, String id, String action, String payload, int state);

	/**
	 * The engine's call: stores a local notification in the scheduled list and schedules it for
	 * fireTime (milliseconds since the epoch).
	 */
	public static void ScheduleLocalNotification(Context context, String id, String message, long fireTime, String payload, int badgeNumber, String soundFileName, String[] actionIds, String[] actionDisplayNames)
	{
		try
		{
			// ScheduleAlarm reads these keys back, also from entries stored earlier. Renaming one
			// leaves stored entries unreadable after a reboot.
			JSONObject entry = new JSONObject();
			entry.put("message", message);
			entry.put("fireTime", fireTime);
			entry.put("payload", payload);
			entry.put("badgeNumber", badgeNumber);
			entry.put("soundFileName", soundFileName);
			// Display names are stored only together with ids, and ScheduleAlarm reads them only
			// when ids are there.
			if (actionIds != null)
			{
				entry.put("actionIds", new JSONArray(actionIds));
				entry.put("actionDisplayNames", new JSONArray(actionDisplayNames));
			}

			// commit writes before returning, so the entry is stored before its alarm exists.
			// Scheduling an id again overwrites its entry.
			context.getSharedPreferences(SCHEDULED_PREFS, Context.MODE_PRIVATE).edit().putString(id, entry.toString()).commit();
			ScheduleAlarm(context, id, entry);
		}
		catch (JSONException e)
		{
			NmgDebug.e(TAG, "Failed to store local notification " + id, e);
		}
	}

	public static void SchedulePushNotification(Context context, String id, String message, String alertAction, String soundFileName, int badgeNumber, String pushNotificationsData)
	{
		// A push notification has no payload. alertAction is set only on this path.
		Intent intent = MakeReceiverIntent(context, NmgNotificationTypes.GetPushNotificationIntentName(context), id, message, null, alertAction, badgeNumber, soundFileName);
		intent.putExtra("pushNotificationsData", pushNotificationsData);
		try
		{
			// A missing "origin" gives a null extra. Data that isn't JSON is still sent, just
			// without an origin.
			intent.putExtra("origin", new JSONObject(pushNotificationsData).optString("origin", null));
		}
		catch (JSONException e)
		{
			NmgDebug.w(TAG, "Push notification data is not JSON.", e);
		}
		context.sendBroadcast(intent);
	}

	/**
	 * Alarms don't survive a reboot, so every stored entry is set again from its stored fireTime.
	 * An entry that fails to parse is skipped and the rest still go ahead.
	 */
	public static void RescheduleAllLocalNotifications(Context context)
	{
		Map<String, ?> scheduled = context.getSharedPreferences(SCHEDULED_PREFS, Context.MODE_PRIVATE).getAll();
		for (Map.Entry<String, ?> item : scheduled.entrySet())
		{
			try
			{
				// Every value is a string written by ScheduleLocalNotification.
				ScheduleAlarm(context, item.getKey(), new JSONObject(item.getValue().toString()));
			}
			catch (JSONException e)
			{
				NmgDebug.e(TAG, "Failed to reschedule local notification " + item.getKey(), e);
			}
		}
	}

	/**
	 * Only the stored entry goes; an alarm already set for the id is left as it is.
	 */
	public static void RemoveLocalNotificationFromScheduledList(Context context, String id)
	{
		context.getSharedPreferences(SCHEDULED_PREFS, Context.MODE_PRIVATE).edit().remove(id).commit();
	}

	/**
	 * Calls the engine back; the engine may not be loaded when a notification arrives.
	 * type: 0 local, 1 push.
	 */
	public static void SafelyInvokeNotificationCallback(int type, Context context, String id, String action, String payload, int state)
	{
		try
		{
			// If the library isn't loaded yet, the callback is logged and dropped rather than
			// crashing the receiver.
			NotificationCallback(type, id, action, payload, state);
		}
		catch (UnsatisfiedLinkError e)
		{
			NmgDebug.e(TAG, "Notification came when native lib was not loaded", e);
		}
	}

	/**
	 * Badges are drawn by launchers that listen for the badge count broadcast.
	 */
	public static boolean GetBadgingSupported(Context context)
	{
		List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(new Intent(ACTION_BADGE_COUNT_UPDATE), 0);
		// Supported as soon as any receiver is registered for the badge action.
		return (receivers != null) && !receivers.isEmpty();
	}

	public static void SetBadgeNumber(Context context, String packageName, String className, int badgeNumber)
	{
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", badgeNumber);
		intent.putExtra("badge_count_package_name", packageName);
		intent.putExtra("badge_count_class_name", className);
		context.sendBroadcast(intent);
	}

	/**
	 * Throws JSONException if badgeNumber or fireTime is missing. The optional fields come through
	 * as null.
	 */
	private static void ScheduleAlarm(Context context, String id, JSONObject entry) throws JSONException
	{
		Intent intent = MakeReceiverIntent(context, NmgNotificationTypes.GetLocalNotificationIntentName(context), id, entry.optString("message", null),
				entry.optString("payload", null), null, entry.getInt("badgeNumber"), entry.optString("soundFileName", null));

		JSONArray actionIds = entry.optJSONArray("actionIds");
		if (actionIds != null)
		{
			intent.putExtra("actionIds", ToArray(actionIds));
			intent.putExtra("actionDisplayNames", ToArray(entry.getJSONArray("actionDisplayNames")));
		}

		// One pending intent per id, so scheduling an id again replaces its alarm.
		PendingIntent alarmIntent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP takes wall-clock milliseconds and wakes the device to deliver the alarm.
		am.set(AlarmManager.RTC_WAKEUP, entry.getLong("fireTime"), alarmIntent);
	}

	private static Intent MakeReceiverIntent(Context context, String intentAction, String id, String message, String payload, String alertAction, int badgeNumber, String soundFileName)
	{
		// The explicit component means only the app's own receiver gets it; the action tells local
		// from push.
		Intent intent = new Intent(context, NmgNotificationReceiver.class);
		intent.setAction(intentAction);
		intent.putExtra("id", id);
		intent.putExtra("message", message);
		intent.putExtra("payload", payload);
		intent.putExtra("intentAction", intentAction);
		intent.putExtra("alertAction", alertAction);
		intent.putExtra("badgeNumber", badgeNumber);
		intent.putExtra("soundFileName", soundFileName);
		return intent;
	}

	/**
	 * Each element is read as a string; an empty array gives an empty array.
	 */
	private static CharSequence[] ToArray(JSONArray array) throws JSONException
	{
		CharSequence[] values = new CharSequence[array.length()];
		for (int i = 0; i < array.length(); ++i)
		{
			values[i] = array.getString(i);
		}
		return values;
	}
}
