/*
 * Gives native code access to device features through one instance bound to a host activity.
 * Initialise must run before the other instance methods. It stores the activity, subscribes to
 * activity results, and starts a battery receiver and an orientation listener. Their readings are
 * either cached in fields or forwarded through native callbacks, and Deinitialise undoes this
 * setup. The Display methods start mail, SMS, browser or contact-list activities with fixed
 * request codes, and handleActivityEvents matches those codes when results return and reports them
 * to native code.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.OrientationEventListener;

import java.io.File;
import java.lang.reflect.Field;

public class NmgDevice implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgDevice";
	
	/**
	 * Values for the native EmailClientResultCallback; of these, only SENT is passed by the code
	 * here.
	 */
	private static final int MAIL_CLIENT_RESULT_INVALID = 0;
	private static final int MAIL_CLIENT_RESULT_DISPLAYING = 1;
	private static final int MAIL_CLIENT_RESULT_CANCELLED = 2;
	private static final int MAIL_CLIENT_RESULT_SAVED = 3;
	private static final int MAIL_CLIENT_RESULT_SENT = 4;
	private static final int MAIL_CLIENT_RESULT_FAILED = 5;
	
	/**
	 * Values for the native SMSClientResultCallback; of these, only SENT is passed by the code
	 * here.
	 */
	private static final int SMS_CLIENT_RESULT_INVALID = 0;
	private static final int SMS_CLIENT_RESULT_DISPLAYING = 1;
	private static final int SMS_CLIENT_RESULT_CANCELLED = 2;
	private static final int SMS_CLIENT_RESULT_SENT = 3;
	private static final int SMS_CLIENT_RESULT_FAILED = 4;
	
	/**
	 * Request codes by which handleActivityEvents recognises which launched activity a result
	 * belongs to; they must stay distinct, since the first matching branch wins.
	 */
	private static final int MAIL_CLIENT_REQUEST_CODE = 56833;
	private static final int SMS_CLIENT_REQUEST_CODE = 56834;
	private static final int BROWSER_CLIENT_REQUEST_CODE = 56836;
	
	/**
	 * Launch reason codes 0 to 5; NUMBER_OF_APP_LAUNCH_REASONS is their count.
	 */
	public static final int NMG_APP_LAUNCH_REASON_INVALID = 0;
	public static final int NMG_APP_LAUNCH_REASON_USER = 1;
	public static final int NMG_APP_LAUNCH_REASON_REMOTE_NOTIFICATION = 2;
	public static final int NMG_APP_LAUNCH_REASON_LOCAL_NOTIFICATION = 3;
	public static final int NMG_APP_LAUNCH_REASON_LOCATION_EVENT = 4;
	public static final int NMG_APP_LAUNCH_REASON_APPLICATION = 5;
	public static final int NUMBER_OF_APP_LAUNCH_REASONS = 6;
	
	/**
	 * Values held in m_batteryState, mapped from the BatteryManager status by the receiver in
	 * Initialise.
	 */
	public static final int BATTERY_STATE_UNKNOWN = 0;
	public static final int BATTERY_STATE_UNPLUGGED = 1;
	public static final int BATTERY_STATE_CHARGING = 2;
	public static final int BATTERY_STATE_FULL = 3;
	
	public void Initialise(Activity a_hostActivity)
	{
        m_hostActivity = a_hostActivity;
        // Only the activity-result event is requested, and handleActivityEvents rejects every
        // other event.
        NmgActivityEventsBroadcast.RegisterEventsListener(this, NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT);

        m_batteryLevelReceiver = new BroadcastReceiver()
        {
        	@Override
            public void onReceive(Context a_context, Intent intent)
            {
        		// A default of -1 marks a missing extra; a missing plug extra reads as 0, meaning
        		// unplugged.
        		int rawLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            	int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            	int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            	int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
            	
            	// The level becomes a fraction from 0 to 1: rawLevel 45 on scale 100 gives 0.45. A
            	// missing value or a scale of 0 keeps the previous level and avoids a division by
            	// zero.
            	if(rawLevel != -1 && scale > 0)
            		m_batteryLevel =  (float)rawLevel / (float)scale;
            	
        		if(status != -1)
        		{
        			switch(status)
        			{
        				case BatteryManager.BATTERY_STATUS_CHARGING:
        					m_batteryState = BATTERY_STATE_CHARGING;
        					break;
        				case BatteryManager.BATTERY_STATUS_FULL:
        					m_batteryState = BATTERY_STATE_FULL;
        					break;
        				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
        					m_batteryState = BATTERY_STATE_UNPLUGGED;
        					break;
        				case BatteryManager.BATTERY_STATUS_DISCHARGING:
        					// Discharging while a plug is reported counts as charging; with
        					// plugged 0 it counts as unplugged.
        					m_batteryState = plugged == 0 ? BATTERY_STATE_UNPLUGGED : BATTERY_STATE_CHARGING;
        					break;
        				default:
        					m_batteryState = BATTERY_STATE_UNKNOWN;
        					break;
        			}
        		}
            }
        };
        // ACTION_BATTERY_CHANGED is sticky, so registering delivers the current state at once and
        // fills the cached fields without waiting for a change.
        m_hostActivity.registerReceiver(m_batteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        m_orientationEventListener = new OrientationEventListener(a_hostActivity)
        {
			@Override
			public void onOrientationChanged(int angle)
			{
				// The callback carries no angle; it only signals that a known angle was reported.
				if(angle != OrientationEventListener.ORIENTATION_UNKNOWN)
					OrientationChangedCallback();
			}
        };
        m_orientationEventListener.enable();
	}
	
	/**
	 * Must follow Initialise, since it uses the receiver and listener created there; a second call
	 * without a new Initialise fails on the cleared listener.
	 */
	public void Deinitialise()
	{
		NmgActivityEventsBroadcast.UnregisterEventsListener(this);
		m_hostActivity.unregisterReceiver(m_batteryLevelReceiver);
		m_hostActivity = null;
		
        m_orientationEventListener.disable();
        m_orientationEventListener = null;
	}
	
	/**
	 * Returns seconds since the epoch. The field is read by reflection, and any failure to get it
	 * falls through to the current time below. Milliseconds are divided by 1000, so 1500000000123
	 * becomes 1500000000.
	 */
	public long GetAppFirstInstallTime()
	{
		try
		{
			PackageInfo packageInfo = m_hostActivity.getPackageManager().getPackageInfo(m_hostActivity.getPackageName(), 0);
			Field timeField = PackageInfo.class.getField("firstInstallTime");
			if(timeField != null)
				return timeField.getLong(packageInfo) / 1000;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			NmgDebug.e(TAG, "Couldn't find activity: " + m_hostActivity.getPackageName(), e);
		}
		catch(Exception e)
		{
			NmgDebug.w(TAG, "Couldn't retrieve application first install time.", e);
		}
		
		// Default to the current time.
		return System.currentTimeMillis() / 1000;
	}
	
	public boolean GetIsDeviceTablet()
	{
	    try
	    {
	        // Screen diagonal in inches; 6 or more counts as a tablet.
	        DisplayMetrics dm = m_hostActivity.getResources().getDisplayMetrics();
	        // Pixels divided by dots per inch give the length of each side in inches: 1080 px at
	        // 480 dpi is 2.25 in.
	        float screenWidth  = dm.widthPixels / dm.xdpi;
	        float screenHeight = dm.heightPixels / dm.ydpi;
	        // Pythagoras gives the diagonal: sides of 3 and 4 inches give 5, which is below 6, so
	        // the device is not a tablet.
	        double diagonal = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
	        return diagonal >= 6.0;
	    }
	    catch(Throwable t)
	    {
			NmgDebug.w(TAG, "Failed to compute screen size: ", t);
	    	return false;
	    }
	}

	/**
	 * Static and given its own activity, so it works without Initialise. The chooser lets the user
	 * pick an app, and a file URI attachment is added only for a non-empty path.
	 */
	public static void DisplayMailClient(Activity a_activity, String a_recipient, String a_subject, String a_body, String a_attachmentPath, String a_attachmentMimeType, String a_attachmentFileName)
	{
		try
		{
			//launch Email intent
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL, new String[]{a_recipient});
			intent.putExtra(Intent.EXTRA_SUBJECT, a_subject);
			intent.putExtra(Intent.EXTRA_TEXT, a_body);
			if (a_attachmentPath != null && a_attachmentPath.length() > 0)
			{
				File file = new File(a_attachmentPath);
				Uri uri = Uri.fromFile(file);

				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}
			// Start the activity. The user will chose how to send the message...
			a_activity.startActivityForResult(Intent.createChooser(intent, null), MAIL_CLIENT_REQUEST_CODE);
		}
		catch(Exception e)
		{
			NmgDebug.w(TAG, "Couldn't launch Email client.", e);
		}
	}
	
	/**
	 * Needs Initialise for the host activity. A launch failure, for example when no app handles
	 * the type, is only logged, and no result callback follows.
	 */
	public void DisplaySMSClient(String a_address, String a_body)
	{
		try
		{
			//launch SMS intent
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.putExtra("address", a_address);
			intent.putExtra("sms_body", a_body); 
			intent.setType("vnd.android-dir/mms-sms");
			m_hostActivity.startActivityForResult(intent, SMS_CLIENT_REQUEST_CODE);
		}
		catch(Exception e)
		{
			NmgDebug.w(TAG, "Couldn't launch SMS client.", e);
		}
	}
	
	/**
	 * The result returns through handleActivityEvents only when a_requestCode equals
	 * NmgActivityResultCodes.CONTACT_LIST_REQUEST.
	 */
	public void DisplayContactList(int a_requestCode)
	{
        NmgContactList.Display(m_hostActivity, a_requestCode);
	}
	
	/**
	 * Returns false when the activity cannot be started, such as when no app takes the URL; when
	 * the browser returns, its result is only logged.
	 */
	public boolean DisplayBrowserClient(String a_url)
	{
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(a_url));
			m_hostActivity.startActivityForResult(intent, BROWSER_CLIENT_REQUEST_CODE);
			return true;
		}
		catch(Exception e)
		{
			NmgDebug.w(TAG, "Couldn't launch Browser client.", e);
			return false;
		}
	}
	
    /**
     * Stays at 1.0 until the receiver reports a reading.
     */
    public float GetBatteryLevel()
    {
    	return m_batteryLevel;
    }
    
    public int GetBatteryState()
    {
    	return m_batteryState;
    }
    
    public void Vibrate()
    {
    	Vibrator vibrator = (Vibrator)m_hostActivity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(400);  // 400 is in ms
    }
    
    @Override
	public boolean handleActivityEvents(int a_event, Activity a_activity, Intent a_intent, Bundle a_bundle)
	{
		// Only the activity result event, registered for in Initialise, is handled here.
		if (a_event != NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT)
			return false;

		// The request and result codes are read from the bundle under these keys, not from the
		// intent.
		int requestCode = a_bundle.getInt("requestCode");
		int resultCode = a_bundle.getInt("resultCode");
		
		if(requestCode == MAIL_CLIENT_REQUEST_CODE)
		{
			NmgDebug.v(TAG, "onActivityResult solved by NmgDevice MailClient: " + resultCode);
			
			// Mail and SMS report SENT whatever resultCode is, so native code learns only that the
			// client returned.
			EmailClientResultCallback(MAIL_CLIENT_RESULT_SENT);
			
			return true;
		}
		else if(requestCode == SMS_CLIENT_REQUEST_CODE)
		{
			NmgDebug.v(TAG, "onActivityResult solved by NmgDevice SMSClient: " + resultCode);
			
			SMSClientResultCallback(SMS_CLIENT_RESULT_SENT);
			
			return true;
		}
		else if(requestCode == BROWSER_CLIENT_REQUEST_CODE)
		{
			NmgDebug.v(TAG, "onActivityResult solved by NmgDevice BrowserClient: " + resultCode);
			return true;
		}
		else if(requestCode == NmgActivityResultCodes.CONTACT_LIST_REQUEST)
		{
			NmgDebug.v(TAG, "onActivityResult solved by NmgContactList: " + resultCode);
        	
        	// Contact-list results are passed on with both codes, and the return value of
        	// HandleEvent decides whether the event counts as handled.
        	return NmgContactList.HandleEvent(a_event, a_activity, a_intent, a_bundle, requestCode, resultCode);
		}
		else
			return false;
	}

	/**
	 * These native methods are bound when the static block calls onNativeInit.
	 */
	public static native void EmailClientResultCallback(int a_result);
    public static native void SMSClientResultCallback(int a_result);
    public static native void ContactListResultCallback(int a_contactId, int a_phoneId, String a_phoneNumber);
    public static native void OrientationChangedCallback();
    private static native void onNativeInit(Class a_class);
	public static native void SetAppLaunchReason(int a_reason);
	public static native String GetDeviceID();
	
	private Activity m_hostActivity = null;
	/**
	 * Starts at full, 1.0, and at unknown state until the battery receiver overwrites them.
	 */
	private float m_batteryLevel = 1.0f;
	private int m_batteryState = BATTERY_STATE_UNKNOWN;
	private BroadcastReceiver m_batteryLevelReceiver;
	private OrientationEventListener m_orientationEventListener;

    /**
     * Runs once on class load, before any instance is used.
     */
    static
    {
        onNativeInit(NmgDevice.class);
    }
}
