/*
 * NativeActivity subclass with the same callback forwarding as NmgAndroidActivity: receivers hear
 * each lifecycle event after the framework and get first claim on activity results, back presses
 * and permission results. It differs in starting its native side before super.onCreate, in storing
 * each new intent with setIntent, and in calling NmgSystem.SetImmersiveStickyIfNeeded on every
 * resume before receivers are notified.
 */
package org.nordemex.NmgSystem;

import android.app.NativeActivity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

public class NmgAndroidNativeActivity extends NativeActivity
{
	private static final String TAG = "NmgAndroidNativeActivity";
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
		NmgDebug.v(TAG, "onCreate");
    	
        // The native side is set up before NativeActivity's own onCreate runs.
    	try
    	{
    		// Passes this class object and the saved state to native code. An UnsatisfiedLinkError
    		// is only logged, so super.onCreate below still runs.
    		onNativeCreate(NmgAndroidNativeActivity.class, savedInstanceState);
    	}
        catch ( final UnsatisfiedLinkError e )
        {
        	NmgDebug.e(TAG, "Native implementation of NmgAndroidNativeActivity.onNativeCreate not found.", e);
        }
		
        super.onCreate(savedInstanceState);
        // Applied after super.onCreate, matching the RGB_565 format used by NmgAndroidActivity.
        getWindow().setFormat(PixelFormat.RGB_565);
    }
	
	private native void onNativeCreate(Class<?> nativeAndroidActivityClass, Bundle savedInstanceState);
	
	@Override
	protected void onStart()
	{
		super.onStart();
	
		NmgDebug.v(TAG, "onStart");
		
		NmgActivityEventsBroadcast.onStart(this, getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		NmgDebug.v(TAG, "onNewIntent");
		
		// Replaces the stored intent, so later getIntent calls return this newest intent instead
		// of the launching one. That includes the call onStart makes to pass an intent to
		// receivers after a restart.
		setIntent(intent);
		
		NmgActivityEventsBroadcast.onNewIntent(this, intent);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		NmgDebug.v(TAG, "onActivityResult: [requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]");
		
		if(!NmgActivityEventsBroadcast.onActivityResult(this, requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		NmgDebug.v(TAG, "onResume");
		
		// Runs on each resume, before receivers are notified.
		NmgSystem.SetImmersiveStickyIfNeeded(this);
		
		NmgActivityEventsBroadcast.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		
		NmgDebug.v(TAG, "onPause");
		
		NmgActivityEventsBroadcast.onPause(this);
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		
		NmgDebug.v(TAG, "onStop");
		
		NmgActivityEventsBroadcast.onStop(this);
	}
	
	@Override
	protected void onDestroy()
	{
	  	super.onDestroy();
    	
		NmgDebug.v(TAG, "onDestroy");
		
		NmgActivityEventsBroadcast.onDestroy(this);
	}
	
	@Override
	public void onBackPressed()
	{
	  	NmgDebug.v(TAG, "onBackPressed");
	  	
	  	// A back press reaches NativeActivity only when no BACK_PRESSED receiver returned true.
	  	if(!NmgActivityEventsBroadcast.onBackPressed(this))
	  	{
	  		super.onBackPressed();
	  	}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
	  	super.onSaveInstanceState(outState);
	  	
	  	NmgDebug.v(TAG, "onSaveInstanceState");
	  	
	  	NmgActivityEventsBroadcast.onSaveInstanceState(this, outState);
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults )
	{
		NmgDebug.v( TAG, "onRequestPermissionsResult: [requestCode=" + requestCode + ", permissions[]=" + permissions + ", grantResults[]=" + grantResults + "]" );

		if ( !NmgActivityEventsBroadcast.onRequestPermissionsResult( this, requestCode, permissions, grantResults ) )
		{
			super.onRequestPermissionsResult( requestCode, permissions, grantResults );
		}
	}

}
