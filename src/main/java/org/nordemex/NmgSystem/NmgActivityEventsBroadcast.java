/*
 * Fans activity callbacks out to receivers kept in one static list. A receiver registers with a
 * bit mask of EVENT_ constants. Each on* method walks the list in registration order and calls
 * handleActivityEvents on every entry whose mask has that event's bit. For new intents, activity
 * results, back presses and permission results, the first receiver returning true ends the walk
 * and the method returns true, meaning the event was consumed. The other methods notify all
 * matching receivers and return false.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

public class NmgActivityEventsBroadcast
{
	private static final String TAG = "NmgActivityEventsBroadcast";
	
	/**
	 * One registration. Registering the same receiver twice makes two entries, and each of them is
	 * called for every matching event.
	 */
	private static class EventListener
	{
		NmgActivityEventsReceiver	m_receiver = null;
		int							m_reactsToEventTypes = NmgActivityEventsBroadcast.EVENT_NONE;
	}
	
	/**
	 * Distinct powers of two, so masks combine with |: START | PAUSE | RESULT = 1 + 4 + 32 = 37,
	 * and 37 & 8 is 0, so that receiver never hears resume.
	 */
	public	static final int EVENT_NONE = 0;
	public	static final int EVENT_ON_ACTIVITY_START = 1;
	public	static final int EVENT_ON_ACTIVITY_STOP = 2;
	public	static final int EVENT_ON_ACTIVITY_PAUSE = 4;
	public	static final int EVENT_ON_ACTIVITY_RESUME = 8;
	public	static final int EVENT_ON_ACTIVITY_NEW_INTENT = 16;
	public	static final int EVENT_ON_ACTIVITY_RESULT = 32;
	public	static final int EVENT_ON_ACTIVITY_DESTROY = 64;
	public	static final int EVENT_ON_ACTIVITY_BACK_PRESSED = 128;
	public	static final int EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE = 256;
	public	static final int EVENT_ON_REQUEST_PERMISSION_RESULT = 512;
	
	/**
	 * List order is registration order, which decides who gets the first chance to consume an
	 * event.
	 */
	private static	Vector<EventListener>	s_registeredEventListeners = new Vector<EventListener>();
	
	public static void RegisterEventsListener(NmgActivityEventsReceiver receiver, int reactsToEventTypes)
	{
		EventListener	el = new EventListener();
		
		el.m_receiver = receiver;
		el.m_reactsToEventTypes = reactsToEventTypes;
		
		s_registeredEventListeners.add(el);
	}
	
	/**
	 * Removes only the first entry holding this exact object (compared with ==). Later duplicates
	 * stay, and a receiver that was never registered is ignored.
	 */
	public static void UnregisterEventsListener(NmgActivityEventsReceiver receiver)
	{
		EventListener	unregistered_el = null;
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if(s_registeredEventListeners.get(i).m_receiver == receiver)
			{
				unregistered_el = s_registeredEventListeners.get(i);
				break;
			}
		}

		if(unregistered_el != null)
		{
			unregistered_el.m_reactsToEventTypes = EVENT_NONE;
			s_registeredEventListeners.removeElement(unregistered_el);
		}
	}
	
	/**
	 * Receivers' return values are ignored here, and the result is always false.
	 */
	public static boolean onStart(Activity activity, Intent intent)
	{
		NmgDebug.v(TAG, "onStart");
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_START) > 0)
			{
				s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_START, activity, intent, null);
			}
		}
		
		return false;
	}
	
	/**
	 * Receivers after the first one returning true never see the intent. When no receiver claims
	 * it, the result is false.
	 */
	public static boolean onNewIntent(Activity activity, Intent intent)
	{
		NmgDebug.v(TAG, "onNewIntent");
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_NEW_INTENT) > 0)
			{
				if(s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_NEW_INTENT, activity, intent, null))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	public static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		NmgDebug.v(TAG, "onActivityResult");
		
		// Receivers get a copy of the result's extras, or an empty bundle when data or its extras
		// are null, plus requestCode and resultCode. For example, request 56837 with RESULT_OK
		// (-1) adds those two ints.
		Bundle	extrasBundle = null;
						
		if(data != null && data.getExtras() != null)
		{
			extrasBundle = data.getExtras();
			// The keys below go into this clone, overwriting any extra there already named
			// requestCode or resultCode.
			extrasBundle = (Bundle)extrasBundle.clone();
		}
		
		if(extrasBundle == null)
		{
			extrasBundle = new Bundle();
		}
		
		extrasBundle.putInt("requestCode", requestCode);
		extrasBundle.putInt("resultCode", resultCode);
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_RESULT) > 0)
			{
				// The data intent itself, possibly null, is passed along with the bundle.
				if(s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_RESULT, activity, data, extrasBundle))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Resume, pause, stop and destroy receivers get only the activity; intent and bundle are null.
	 */
	public static boolean onResume(Activity activity)
	{
		NmgDebug.v(TAG, "onResume");
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_RESUME) > 0)
			{
				s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_RESUME, activity, null, null);
			}
		}
		
		return false;
	}
	
	public static boolean onPause(Activity activity)
	{
		NmgDebug.v(TAG, "onPause");
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_PAUSE) > 0)
			{
				s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_PAUSE, activity, null, null);
			}
		}
		
		return false;
	}
	
	public static boolean onStop(Activity activity)
	{
		NmgDebug.v(TAG, "onStop");
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_STOP) > 0)
			{
				s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_STOP, activity, null, null);
			}
		}
		
		return false;
	}
	
	public static boolean onDestroy(Activity activity)
	{
		NmgDebug.v(TAG, "onDestroy");
    	
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_DESTROY) > 0)
			{
				s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_DESTROY, activity, null, null);
			}
		}
		
		return false;
	}
	
	public static boolean onBackPressed(Activity activity)
	{
		NmgDebug.v(TAG, "onBackPressed");
    	
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_BACK_PRESSED) > 0)
			{
				if(s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_BACK_PRESSED, activity, null, null))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * outState is not forwarded. Receivers get a null intent and bundle, so they cannot add saved
	 * state through this call.
	 */
	public static boolean onSaveInstanceState(Activity activity, Bundle outState)
	{
		NmgDebug.v(TAG, "onSaveInstanceState");
		
		for(int i=0; i<s_registeredEventListeners.size(); ++i)
		{
			if((s_registeredEventListeners.get(i).m_reactsToEventTypes & EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE) > 0)
			{
				s_registeredEventListeners.get(i).m_receiver.handleActivityEvents(EVENT_ON_ACTIVITY_SAVE_INSTANCE_STATE, activity, null, null);
			}
		}
		return false;
	}

	public static boolean onRequestPermissionsResult( Activity activity, int requestCode, String[] permissions, int[] grantResults )
	{
		NmgDebug.v( TAG, "onRequestPermissionsResult" );

		// The request code and both arrays go into a fresh bundle under requestCode, permissions
		// and grantResults; the intent passed on is null.
		Bundle extrasBundle = new Bundle();

		extrasBundle.putInt( "requestCode", requestCode );
		extrasBundle.putStringArray( "permissions", permissions );
		extrasBundle.putIntArray( "grantResults", grantResults );

		for ( int i = 0; i < s_registeredEventListeners.size(); ++i )
		{
			if ( ( s_registeredEventListeners.get( i ).m_reactsToEventTypes & EVENT_ON_REQUEST_PERMISSION_RESULT ) > 0 )
			{
				if ( s_registeredEventListeners.get( i ).m_receiver.handleActivityEvents( EVENT_ON_REQUEST_PERMISSION_RESULT, activity, null, extrasBundle ) )
				{
					return true;
				}
			}
		}

		return false;
	}
}
