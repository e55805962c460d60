package org.nordemex.NmgSystem;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs on the IntentService worker thread, one intent at a time, so blocking calls here do not
 * stall the UI; every path that reaches the end releases the wake lock taken by the receiver.
 */
public class NmgNotificationReceiverService extends IntentService
{
	/**
	 * Used like a "constructor" by Android, as it create the instance when necessary and give instances the responsibility of handling the intent
	 */
	public NmgNotificationReceiverService()
	{
		super("NmgNotificationReceiverService");
	}

	@Override
	public void onHandleIntent(Intent intent)
	{
		Log.v(TAG, "onHandleIntent: [intent=" + intent + "]");
		
		// A boot intent only reschedules stored local notifications and returns early, so it never
		// reaches the wake lock release below.
		if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
		{
			//reschedule all the old local notifications on device reboot
			NmgNotification.RescheduleAllLocalNotifications(this);
			return;
		}
		
		//Until otherwise decided we will show a notification and launch activity
		boolean isNotificationInBackground 	= true;
		// These defaults stand when the process is not found among running processes: the
		// notification is treated as arriving in the background and the launch path still runs.
		boolean isNotificationInForeground 	= false;
		boolean doLaunch 					= true;
		boolean doShowNotification 			= true;
		//
		boolean doRemoveFromScheduledList 	= false;
		boolean isLocalNotification			= false;
		boolean isPushNotification			= false;
		boolean isProcessActive				= false;
		
		Context context = this;
		String appPackageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		PackageInfo pmi = null;
		
		// If the package lookup fails, pmi stays null and nothing else in the method runs, since
		// the process name comparison below needs it.
		try
		{
			pmi = pm.getPackageInfo(appPackageName, 0);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			NmgDebug.e(TAG, "Application (" + appPackageName + ") not found.", e);
			doShowNotification = false;
		}
		
		if (doShowNotification == true)
		{
			ActivityManager am = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE); 
			if(am != null)
			{
				List<ActivityManager.RunningAppProcessInfo> runningProcessList = am.getRunningAppProcesses();
				for (int procIdx = 0; procIdx < runningProcessList.size(); ++procIdx)
				{
					ActivityManager.RunningAppProcessInfo procInfo = runningProcessList.get(procIdx);
					if (procInfo.processName.equals(pmi.applicationInfo.processName))
					{
						// A process at service importance is treated as not active, so no callback
						// is invoked when only this service is keeping the process alive.
						isProcessActive = (procInfo.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE);
						isNotificationInForeground = (procInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
						isNotificationInBackground = !isNotificationInForeground;
						break;
					}
				}
			}
			
			Bundle bundle = intent.getExtras();
			
			if((bundle != null))
			{
				String id = bundle.getString("id");
				String message = bundle.getString("message");
				String payload = bundle.getString("payload");
				
				String intentName = bundle.getString("intentAction");
				bundle.getString("alertAction");
				int badgeNumber = bundle.getInt("badgeNumber");
				String soundName = bundle.getString("soundFileName");
				String push_data_json = bundle.getString("pushNotificationsData");
				isLocalNotification = intentName!=null && intentName.equals(NmgNotificationTypes.GetLocalNotificationIntentName(context));
				isPushNotification = intentName!=null && intentName.equals(NmgNotificationTypes.GetPushNotificationIntentName(context));
				//If it is a push and it's silent
				boolean isSilentPush = false;
				
				//Invoke the notification callbacks here.
				//Only trigger a callback if we have an active process for the app, e.g. if the app has crashed we should not bother.
				if (isProcessActive)
				{
					// The last argument of each callback is 0 in foreground, 1 in background, and
					// 3 for a silent push received in background.
					boolean inForeground = !isNotificationInBackground;
					if (isLocalNotification)
					{
						NmgNotification.SafelyInvokeNotificationCallback(0, context, id, "Default", payload, inForeground ? 0 : 1);
					}
					else if (isPushNotification)
					{
						boolean isNonVisiblePush = false;
						if(push_data_json != null)
						{
							JSONObject jsonObject;
							try
							{
								jsonObject = new JSONObject(push_data_json);
								// Only the exact string "1" counts as content-available; a missing
								// key defaults to "0", and malformed JSON is treated as a visible
								// push.
								String strContentAvailable = jsonObject.optString("content-available", "0");
								if(strContentAvailable.equals("1"))
								{
									isNonVisiblePush = true;
								}
							}
							catch (JSONException e)
							{
								isNonVisiblePush = false;
							}
						}
						if(isNonVisiblePush == true)
						{
							isSilentPush = true;
							// check to see if the app is in background.
							if(!isNotificationInForeground)
							{
								//silent push received while the app is in background
								NmgNotification.SafelyInvokeNotificationCallback(1, context, id, "Default", push_data_json, 3);
							}
							else
							{
								//if app is foreground then we will treat silent push just like an ordinary push for the callback
								NmgNotification.SafelyInvokeNotificationCallback(1, context, id, "Default", push_data_json, inForeground ? 0 : 1);
							}
						}						
						else
						{
							NmgNotification.SafelyInvokeNotificationCallback(1, context, id, "Default", push_data_json, inForeground ? 0 : 1);
						}
						
					}
				}
				
				
				//A silent push neither launches the app nor shows a notification
				if (isSilentPush)
				{
					doLaunch = false;
				}
				
				//Don't display Helpshift notifications
				String pushOrigin = bundle.getString("origin");
				// An origin of "helpshift" suppresses the launch intent and the notification, but
				// local notifications are still removed from the scheduled list.
				if (pushOrigin != null && pushOrigin.equals("helpshift"))
				{
					doLaunch = false;
				}
				
				if (isLocalNotification)
				{
					doRemoveFromScheduledList = true;
				}
					
				// Removal happens before any launch or display work, so a local notification
				// leaves the scheduled list even if building the notification later fails.
				if(doRemoveFromScheduledList)
				{
					NmgNotification.RemoveLocalNotificationFromScheduledList(context, id);
				}
				
				
				if (doLaunch)
				{
					//Retrieve the launch intent for the main activity
					ComponentName launchComponent = pm.getLaunchIntentForPackage(appPackageName).getComponent();
					NmgDebug.v(TAG, "Notification will launch: " + launchComponent.getClassName());
					
					//Find the main activity
					Class<?> mainActivity = null;
					try
					{
						mainActivity = Class.forName(launchComponent.getClassName());
					}
					catch (ClassNotFoundException e)
					{
						NmgDebug.e(TAG, "Could not find launch component class.", e);
					}

					if (mainActivity != null)
					{
						Intent newIntent = new Intent(this, mainActivity);
						// CLEAR_TOP with SINGLE_TOP reuses a running main activity, which then
						// gets the extras through onNewIntent instead of being created again.
						newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						
						//Pass all the extras on to the activity
						newIntent.putExtras(bundle);
						//Pass the data as well
						newIntent.setData(intent.getData());
						
						int requestCode = 0;
						//Separate request codes for local and push notifications
						if (isLocalNotification)
						{
							// Distinct request codes keep the pending intents for local and push
							// notifications apart; FLAG_UPDATE_CURRENT still replaces extras
							// within the same kind.
							requestCode = NmgActivityResultCodes.LOCAL_NOTIFICATION_REQUEST;
						}
						else if (isPushNotification)
						{
							requestCode = NmgActivityResultCodes.PUSH_NOTIFICATION_REQUEST;
						}
						
						PendingIntent contentIntent = PendingIntent.getActivity(this, requestCode, newIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
						
						NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);     
						
						if (nm != null)
						{
							try
							{
								CharSequence[] actionIds = bundle.getCharSequenceArray("actionIds");
								CharSequence[] actionDisplayNames = null;
								
								// Whether the previous notification had action buttons
								boolean lockScreenDismissButtonsPreviouslyPresent = false;
								
								// The stored set of ids only ever grows here, so the "+N" summary
								// counts every id seen since the set was last cleared elsewhere.
								SharedPreferences NmgNotificationReceiverServicePrefs = getSharedPreferences(TAG, Context.MODE_PRIVATE);
								Set<String> activeNotifications = NmgNotificationReceiverServicePrefs.getStringSet(ACTIVE_NOTIFICATIONS_KEY, null);
								Set<String> newActiveNotifications = new HashSet<String>();
								if(activeNotifications != null)
								{
									newActiveNotifications.addAll(activeNotifications);
								}
								newActiveNotifications.add(id);
								
								if(actionIds == null)
								{
									// Only read when this notification has no actions; it records
									// whether the previously shown notification had buttons.
									lockScreenDismissButtonsPreviouslyPresent = NmgNotificationReceiverServicePrefs.getBoolean(LAST_NOTIFICATION_HAD_ACTIONS_KEY, false);
								}
								
								SharedPreferences.Editor editor = NmgNotificationReceiverServicePrefs.edit();
								editor.putStringSet(ACTIVE_NOTIFICATIONS_KEY, newActiveNotifications);
								editor.putBoolean(LAST_NOTIFICATION_HAD_ACTIONS_KEY, actionIds != null);
								// commit() writes synchronously, which is acceptable on this
								// worker thread and ensures the next intent reads the updated set.
								editor.commit();

								ApplicationInfo aInfo = pm.getApplicationInfo(appPackageName, PackageManager.GET_META_DATA);				
								ActivityInfo activityInfo = pm.getActivityInfo(launchComponent, PackageManager.GET_META_DATA);

								CharSequence summary = null;
								// Excludes the current notification: with three stored ids the
								// summary reads "+2"; with one id no summary is set.
								int toShow = newActiveNotifications.size() - 1;
								if(toShow != 0)
								{
									summary = "+" + toShow;
								}
																
								NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
								.setContentTitle(activityInfo.loadLabel(pm))
								.setContentText(message)
								.setContentIntent(contentIntent)
								.setStyle(new NotificationCompat.BigTextStyle()
										.bigText(message)
										.setSummaryText(summary))
										.setWhen(System.currentTimeMillis())
										//Use the default vibration and lights
										.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
										.setPriority((isNotificationInForeground ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_LOW))
										.setAutoCancel(true);

								if (actionIds != null)
								{
									actionDisplayNames = bundle.getCharSequenceArray("actionDisplayNames");
									// Uses the shorter of the two arrays so mismatched lengths do
									// not overrun; a missing display names array throws and is
									// caught below, so no notification is posted.
									int count = Math.min(actionIds.length, actionDisplayNames.length);
									for (int i = 0; i < count; ++i)
									{
										// Each button launches the activity with its action id
										Intent actionIntent = new Intent(newIntent);
										// A distinct data URI per action keeps each pending intent
										// separate, since extras alone do not make intents differ
										// when matched.
										actionIntent.setData(Uri.parse("actionId:" + actionIds[i]));
										actionIntent.putExtra("actionId", actionIds[i]);
										PendingIntent actionPendingIntent = PendingIntent.getActivity(this, requestCode, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT);
										builder.addAction(0, actionDisplayNames[i], actionPendingIntent);
									}
								}
								else if (lockScreenDismissButtonsPreviouslyPresent)
								{
									// The previous notification had buttons, so add an unlabelled one to this one
									builder.addAction(0, null, null);
								}
								
								Resources resources = getResources();
								
								int iconLargeResId = activityInfo.icon; //uses the activity icon
								if(iconLargeResId == 0) {
									iconLargeResId = activityInfo.logo; //uses the activity logo
								}
								// Fallback order: activity icon, activity logo, application icon,
								// application logo, then the platform default icon.
								if(iconLargeResId == 0){
									iconLargeResId = aInfo.icon; //uses the application icon
									if(iconLargeResId == 0) {
										iconLargeResId = aInfo.logo; //uses the application logo
										if(iconLargeResId == 0) {
											iconLargeResId = android.R.drawable.sym_def_app_icon;
										}
									}
								}
								
								//A dedicated small notification icon takes precedence
								int iconSmallResId = resources.getIdentifier("notification_icon_small", "drawable", appPackageName);
								if (iconSmallResId != 0)
								{
									iconLargeResId = iconSmallResId;
								}
								
								builder.setSmallIcon(iconLargeResId);
								
								//Display an additional large icon for better visibility
								int iconResId	= resources.getIdentifier("notification_icon", "drawable", appPackageName);
								if(iconResId != 0)
								{
									Bitmap largeIcon = BitmapFactory.decodeResource(resources, iconResId);
									if (largeIcon != null)
									{
										builder.setLargeIcon(largeIcon);
									}
								}
								
								//Hijack the defaults if sound is set to default
								if (soundName == null || soundName.equals("default"))
								{
									// Replaces the vibrate and lights defaults set earlier, so a
									// default sound notification only gets the default sound.
									builder.setDefaults(Notification.DEFAULT_SOUND);
								}
								else if (soundName != null)
								{
									// Any other name is read as a file under the app's assets
									// folder.
									builder.setSound(Uri.parse("file:///android_asset/" + soundName));
								}
								
								Notification notification = null;
								//build() is used from Jelly Bean, getNotification() before that
								try
								{
									// Reflection picks build() or getNotification() by API level;
									// if either call fails, notification stays null and is still
									// passed to notify.
									if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
									{
										Method m = NotificationCompat.Builder.class.getMethod("build");
										notification = (Notification)m.invoke(builder); //call .build() on this instance of the builder
									}
									else
									{
										Method m = NotificationCompat.Builder.class.getMethod("getNotification");
										notification = (Notification)m.invoke(builder); //call .getNotification() on this instance of the builder
									}
								}
								catch (Exception e)
								{
									NmgDebug.e(TAG, "Failed building the notification through a reflective call.", e);
								}

								if (NmgNotification.GetBadgingSupported(this) == true)
								{
									String packageName = launchComponent.getPackageName();
									String className = launchComponent.getClassName();
									//set badge number in notification scheduled list
									NmgNotification.SetBadgeNumber(this, packageName, className, badgeNumber);
								}

								// The fixed tag and id mean each new notification replaces the one
								// before instead of stacking, which is why the summary shows the
								// count of earlier ones.
								nm.notify("NM", 0, notification);
							}
							catch (Exception e)
							{
								NmgDebug.e(TAG, "Failed building notification content.", e);
							}
						}
					}
				}
			}
		}

		//Let the receiver release its wake lock
		NmgNotificationReceiver.completeWakefulIntent(intent);
	}
	
	public static final String				TAG								= "NmgNotificationReceiverService";
	private static final String LAUNCHED_FROM_ASSERT = "LaunchedFromAssert";
	public static final String LAST_NOTIFICATION_HAD_ACTIONS_KEY = "LastNotificationHadActions";
	public static final String ACTIVE_NOTIFICATIONS_KEY = "ActiveNotifications";
}
