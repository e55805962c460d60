/*
 * Checks and requests runtime permissions for Java callers and for native code. QueryPermission
 * calls checkSelfPermission only when both the device and the app target are at least M, and
 * otherwise asks the package manager. RequestPermissions files the listener in a static map under
 * a fresh request code, then either shows the system request or builds a result bundle itself and
 * dispatches it at once. Initialise must run first so that results delivered through the activity
 * events broadcast reach handleActivityEvents. Deinitialise answers every pending request and
 * unregisters.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.io.InvalidObjectException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class NmgPermissions
{
	/**
	 * Called once per request with that request's code; the arrays are empty when the request is
	 * flushed by Deinitialise.
	 */
	public interface PermissionResultListener
	{
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
	
	public static void Initialise()
	{
		NmgDebug.d(TAG, "Initialise");
		
		NmgActivityEventsBroadcast.RegisterEventsListener(s_eventsReceiver, NmgActivityEventsBroadcast.EVENT_ON_REQUEST_PERMISSION_RESULT);
	}
	
	public static void Deinitialise()
	{
		NmgDebug.d(TAG, "Deinitialise");
		
		// Each pending listener gets empty arrays, so each request still receives one callback;
		// the map is cleared only after the loop, not while iterating it.
		if(!s_requestListeners.isEmpty())
		{
			for(Map.Entry<Integer, PermissionResultListener> iter : s_requestListeners.entrySet())
			{
				iter.getValue().onRequestPermissionsResult(iter.getKey(), new String[]{}, new int[]{});
			}
			s_requestListeners.clear();
		}
		
		NmgActivityEventsBroadcast.UnregisterEventsListener(s_eventsReceiver);
	}
	
	public static boolean handleActivityEvents(int type, Activity activity, Intent intent, Bundle arguments)
	{
		switch(type)
		{
		case NmgActivityEventsBroadcast.EVENT_ON_REQUEST_PERMISSION_RESULT:
			try {
				final int requestCode = arguments.getInt("requestCode");
				final String[] permissions = arguments.getStringArray("permissions");
				final int[] grantResults = arguments.getIntArray("grantResults");
				
				// Removing the entry means a listener fires at most once; a second result for the
				// same code finds no listener and the method returns false.
				PermissionResultListener listener = s_requestListeners.remove(requestCode);
				if(listener == null)
				{
					// Thrown into the surrounding catch, where it is logged, and the method falls
					// through to return false.
					throw new InvalidObjectException("No listener associated with request.");
				}

				for(int i = 0; i < permissions.length; i++)
				{
					NmgDebug.v(TAG, "requestCode: " + requestCode + 
							" - permission: " + permissions[i] + ", grantResult: " + grantResults[i]);
				}
				listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
				return true;
				
			} catch(Exception e) {
				NmgDebug.e(TAG, "handleActivityEvents encountered unexpected exception.", e);
			}
			break;
			
		default:
			// Other event types are not handled here and are left for other listeners.
			return false;
		}
		
		return false;
	}
	
	public static boolean QueryPermission(Context context, String permission)
	{
		NmgDebug.v(TAG, "QueryPermission: " + permission);
		
		boolean granted = false;
		try
		{
			boolean usingPermissionsApi = false;
			PackageManager packageManager = context.getPackageManager();
			String appPackageName = context.getApplicationContext().getPackageName();
			
			try
			{
				ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appPackageName, 0);
				// Both levels must be at least M. For example, on an M device with a target of 22
				// this branch is skipped and the package manager check decides.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M)
				{
					// The method is looked up at runtime; if lookup or invocation throws,
					// usingPermissionsApi stays false and the fallback below runs.
					Method checkSelfPermission = Context.class.getMethod("checkSelfPermission", new Class[]{ String.class });
					granted = (((Integer)checkSelfPermission.invoke(context, new Object[]{ permission })) == PackageManager.PERMISSION_GRANTED);
					usingPermissionsApi = true;
				}
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Reflective use checkSelfPermission API failed.", e);
			}

			//Otherwise fall back to the package manager check
			if(!usingPermissionsApi)
			{
				granted = (packageManager.checkPermission(permission, appPackageName) == PackageManager.PERMISSION_GRANTED);
			}
		}
		catch(Exception e)
		{
			NmgDebug.e(TAG, "QueryPermission failed with unexpected exception.", e);
		}
		
		NmgDebug.v(TAG, "QueryPermission: " + permission + "  Granted: " + granted);
		return granted;
	}
	
	public static void RequestPermission(Activity activity, String permission, PermissionResultListener listener)
	{
		RequestPermissions(activity, new String[]{ permission }, listener);
	}
	
	public static void RequestPermissions(Activity activity, String[] permissions, PermissionResultListener listener)
	{
		NmgDebug.v(TAG, "RequestPermissions");
		
		for(int i = 0; i < permissions.length; i++)
		{
			NmgDebug.v(TAG, "#" + i + ": " + permissions[i]);
		}

		try
		{
			// Post-increment, so the first request gets code 0 and the next gets 1. The listener
			// is stored before any check so either result path can find it.
			int requestCode = s_requestCookie++;
			s_requestListeners.put(requestCode, listener);
			
			PackageManager packageManager = activity.getPackageManager();
			String appPackageName = activity.getApplicationContext().getPackageName();
			
			//First check if permission(s) have been granted
			//If so, there is no need to try to do the request and therefore show the device dialog
			boolean allPermissionsGranted = true;
			// Filled here but used only by the synthesized result; the system request reports its
			// own results.
			int grantResults[] = new int[permissions.length];
			for(int i = 0; i < permissions.length; i++)
			{
				if(QueryPermission(activity, permissions[i]))
				{
					grantResults[i] = PackageManager.PERMISSION_GRANTED;
				}
				else
				{
					grantResults[i] = PackageManager.PERMISSION_DENIED;
					allPermissionsGranted = false;
				}
			}
			
			boolean usingPermissionsApi = false;
			// When every permission is already granted, no system request is made and the listener
			// gets all PERMISSION_GRANTED results.
			if(!allPermissionsGranted)
			{
				try 
				{
					ApplicationInfo applicationInfo = packageManager.getApplicationInfo(appPackageName, 0);
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M)
					{
						Method requestPermissions = Activity.class.getMethod("requestPermissions", new Class[]{ String[].class, Integer.TYPE });
						// The result arrives later as an activity event and is routed to
						// s_eventsReceiver, which matches it by requestCode.
						requestPermissions.invoke(activity, permissions, requestCode);
						usingPermissionsApi = true;
					}
				}
				catch (Exception e)
				{
					NmgDebug.e(TAG, "Reflective use requestPermissions API failed.", e);
				}
			}
			
			//Not requested through the device, so just perform the callback with the result of manual check
			if(!usingPermissionsApi)
			{
				// Uses the same keys handleActivityEvents reads, so the listener runs
				// synchronously before RequestPermissions returns.
				Bundle arguments = new Bundle();
				arguments.putInt("requestCode", requestCode);
				arguments.putStringArray("permissions", permissions);
				arguments.putIntArray("grantResults", grantResults);
				
				handleActivityEvents(NmgActivityEventsBroadcast.EVENT_ON_REQUEST_PERMISSION_RESULT, activity, null, arguments);
			}
		}
		catch(Exception e)
		{
			NmgDebug.e(TAG, "RequestPermission failed with unexpected exception.", e);
		}
	}
	
	private static void RequestPermission(Activity activity, String permission, final long responseObj)
	{
		RequestPermissions(activity, new String[]{ permission }, responseObj);
	}
	
	/**
	 * Entry point for native code: responseObj is passed unchanged to RequestCompleted along with
	 * the results.
	 */
	private static void RequestPermissions(Activity activity, String[] permissions, final long responseObj)
	{
		RequestPermissions(activity, permissions, new PermissionResultListener()
		{
			@Override
			public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
			{
				RequestCompleted(responseObj, permissions, grantResults);
			}
		});
	}
	
	public static native void RequestCompleted(long responseObj, String[] permissions, int[] grantResults);
	
	private static native void onNativeInit(Class<?> thisClass);

	/**
	 * Registers this class with the native side when the class is loaded, before any static method
	 * runs.
	 */
	static
	{
		onNativeInit(NmgPermissions.class);
	}
	
	private final static String 									TAG						= "NmgPermissions";
	
	private static int 													s_requestCookie			= 0;
	/**
	 * An entry lives from its request until its result arrives or Deinitialise flushes it.
	 */
	private static HashMap<Integer, PermissionResultListener>			s_requestListeners 		= new HashMap<Integer, PermissionResultListener>();
	
	/**
	 * Adapter that lets the broadcast deliver events to the static handler above.
	 */
	private static NmgActivityEventsReceiver s_eventsReceiver = new NmgActivityEventsReceiver() {
		@Override
		public boolean handleActivityEvents(int type, Activity activity,
				Intent intent, Bundle arguments) {
			return NmgPermissions.handleActivityEvents(type, activity, intent, arguments);
		}
	};
}
