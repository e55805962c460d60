package org.nordemex.NmgAppStartUp;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.nordemex.NmgSound.NmgSound;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgDebug;

/**
 * Sets up what the start-up activity needs before its first native call: the sound libraries, the
 * engine's native library (named by the activity's android.app.lib_name meta-data, as for
 * NativeActivity) and the activity's registration for the lifecycle events handled here.
 */
public class NmgAppStartUpRuntime
{
	private static final String TAG = "NmgAppStartUpRuntime";
	private static final String META_DATA_LIB_NAME = "android.app.lib_name";

	private static final int HANDLED_EVENTS = NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START |
											  NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP |
											  NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY;

	/**
	 * Loads the sound libraries and the engine library, then registers the activity for start,
	 * stop and destroy, but only if it implements NmgActivityEventsReceiver. Call it before any
	 * native method; a library that can't be found throws UnsatisfiedLinkError.
	 */
	public static void Initialise( final Activity __activity )
	{
		NmgDebug.v(TAG, "Initialise");

		// The engine links against the sound libraries, so they are loaded first.
		NmgSound.onCreate();

		// Kept when the meta-data is absent, holds no name, or the activity info can't be found.
		String libName = "main";

		try
		{
			ActivityInfo info = __activity.getPackageManager().getActivityInfo(__activity.getComponentName(), PackageManager.GET_META_DATA);

			if (info.metaData != null && info.metaData.getString(META_DATA_LIB_NAME) != null)
			{
				libName = info.metaData.getString(META_DATA_LIB_NAME);
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			NmgDebug.e(TAG, "Activity info not found", e);
		}

		NmgDebug.i(TAG, "Loading native library: " + libName);
		System.loadLibrary(libName);

		if (__activity instanceof NmgActivityEventsReceiver)
		{
			NmgActivityEventsBroadcast.RegisterEventsListener((NmgActivityEventsReceiver)__activity, HANDLED_EVENTS);
		}
	}

	/**
	 * Without this, the activity stays registered after destroy, and the next activity's start and
	 * stop would also reach the sound library through it.
	 */
	public static void Deinitialise( final Activity __activity )
	{
		NmgDebug.v(TAG, "Deinitialise");

		if (__activity instanceof NmgActivityEventsReceiver)
		{
			NmgActivityEventsBroadcast.UnregisterEventsListener((NmgActivityEventsReceiver)__activity);
		}
	}

	/**
	 * Events outside the three registered ones are ignored. Always false, so a consumable event
	 * still goes on to later receivers.
	 */
	public static boolean handleActivityEvents( final int __eventId, final Activity __activity,
												final Intent __intent, final Bundle __bundle )
	{
		switch (__eventId)
		{
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_START:
				NmgSound.onStart(__activity);
				break;
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_STOP:
				NmgSound.onStop(__activity);
				break;
			case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_DESTROY:
				NmgSound.onDestroy(__activity);
				break;
		}

		return false;
	}
}
