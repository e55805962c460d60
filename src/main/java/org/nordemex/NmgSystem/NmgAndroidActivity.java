/*
 * Activity subclass that hands its lifecycle callbacks to NmgActivityEventsBroadcast. Ordinary
 * callbacks run the framework's super method first and then notify receivers. For activity
 * results, back presses and permission results, receivers go first, and the super method runs only
 * when none of them consumed the event. onCreate also starts the native side through a JNI method.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;

public class NmgAndroidActivity extends Activity
{
	private static final String TAG = "NmgAndroidActivity";
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
		NmgDebug.v(TAG, "onCreate");
        
        try
        {
        	// A missing native library or symbol surfaces as UnsatisfiedLinkError. It is logged,
        	// and the activity carries on without the native side.
        	onNativeCreate(NmgAndroidActivity.class, savedInstanceState);
        }
        catch ( final UnsatisfiedLinkError e )
        {
        	NmgDebug.e(TAG, "Native implementation of NmgAndroidActivity.onNativeCreate not found.", e);
        }
        
        // Requests a 16-bit RGB_565 window surface.
        getWindow().setFormat(PixelFormat.RGB_565);
    }
	
	private native void onNativeCreate(Class<?> androidActivityClass, Bundle savedInstanceState);
	
	@Override
	protected void onStart()
	{
		super.onStart();
	
		NmgDebug.v(TAG, "onStart");
		
		// getIntent gives the launching intent here, because onNewIntent in this class does not
		// call setIntent.
		NmgActivityEventsBroadcast.onStart(this, getIntent());
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		
		NmgDebug.v(TAG, "onNewIntent");
		
		NmgActivityEventsBroadcast.onNewIntent(this, intent);
	}
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		NmgDebug.v(TAG, "onActivityResult: [requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data + "]");
		
		// false from the broadcaster means no receiver took the result, so the framework's default
		// handling runs.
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
	  	
	  	// The default back behaviour runs only when no BACK_PRESSED receiver returned true.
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
		NmgDebug.v( TAG, "onRequestPermissionsResult: [requestCode=" + requestCode + ", permissions=" + permissions + ", grantResults=" + grantResults + "]" );

		// Same rule as for activity results: super runs only when no receiver returned true.
		if ( !NmgActivityEventsBroadcast.onRequestPermissionsResult( this, requestCode, permissions, grantResults ) )
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
