/*
 * Connects the start-up activity's Android lifecycle to native code and hosts the GL view that
 * does the rendering. Each callback first runs the framework's own handling and then calls a
 * matching native method. onCreate initialises the shared runtime, then calls the native create,
 * then installs the view. onDestroy tears the runtime down before the native destroy. Every native
 * call is wrapped so that a missing native implementation only logs an error and the activity
 * keeps running. Activity events that arrive through the receiver interface go to the same
 * runtime.
 */
package org.nordemex.NmgAppStartUp;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.nordemex.NmgSystem.NmgAndroidActivity;
import org.nordemex.NmgSystem.NmgDebug;

public class NmgAppStartUpActivity extends NmgAndroidActivity implements NmgActivityEventsReceiver
{
	private static final String TAG = "NmgAppStartUpActivity";
	private GLSurfaceView       m_glSurfaceView;

	public NmgAppStartUpActivity()
	{
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		final String TAGMETHOD = "onCreate";

		NmgDebug.v(TAG, TAGMETHOD);

		// Runs before super.onCreate, so the runtime is set up before the base activity's own
		// creation code executes.
		NmgAppStartUpRuntime.Initialise(this);

		super.onCreate(savedInstanceState);

		try
		{
			// Passes this class object so native code can refer to the activity's class. If the
			// native method is missing, the UnsatisfiedLinkError is logged and creation continues,
			// so the view is still installed.
			onNativeCreate(NmgAppStartUpActivity.class, savedInstanceState);
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativeCreate not found.", ule);
		}

		// The view must exist before onResume and onPause run, because both call into it without a
		// null check.
		m_glSurfaceView = new NmgAppStartUpActivityView(this);
		setContentView(m_glSurfaceView);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		try
		{
			onNativeStart();
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativeStart not found.", ule);
		}
	}

	@Override
	protected void onNewIntent( final Intent newIntent )
	{
		super.onNewIntent(newIntent);
		
		try
		{
			onNativeNewIntent(newIntent);
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativeNewIntent not found.", ule);
		}
	}

	@Override
	protected void onActivityResult( final int __requestCode, final int __resultCode, final Intent i_data )
	{
		super.onActivityResult(__requestCode, __resultCode, i_data);
		
		try
		{
			// The result code goes before the request code, matching the order the native method
			// declares rather than the order of the Java callback.
			onNativeActivityResult(__resultCode, __requestCode, i_data);
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativeActivityResult not found.", ule);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// GLSurfaceView relies on the activity calling its onResume and onPause to restart and
		// pause its render thread.
		m_glSurfaceView.onResume();

		try
		{
			onNativeResume();
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativeResume not found.", ule);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		m_glSurfaceView.onPause();

		try
		{
			onNativePause();
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativePause not found.", ule);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		try
		{
			onNativeStop();
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativeStop not found.", ule);
		}
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Runs before the native destroy, the reverse of onCreate, where the runtime is
		// initialised before the native create.
		NmgAppStartUpRuntime.Deinitialise(this);

		try
		{
			onNativeDestroy();
		}
		catch (UnsatisfiedLinkError ule)
		{
			NmgDebug.e(TAG, "Native implementation of onNativeDestroy not found.", ule);
		}
	}

	@Override
	public boolean handleActivityEvents( final int __eventId, final Activity __activity,
										 final Intent __intent, final Bundle __bundle )
	{
		return ( NmgAppStartUpRuntime.handleActivityEvents(__eventId, __activity, __intent, __bundle) );
	}

	// ---------------------------
	// NMG Java native methods
	// ---------------------------

	private native void onNativeCreate(final Class appStartUpActivity, final Bundle savedInstanceState);
	private native void onNativeStart();
	private native void onNativeNewIntent( final Intent newIntent );
	/**
	 * Parameter order here is result code first, then request code, and the call in
	 * onActivityResult follows it.
	 */
	private native void onNativeActivityResult( final int __resultCode, final int __requestCode, final Intent i_data );
	private native void onNativeResume();
	private native void onNativePause();
	private native void onNativeStop();
	private native void onNativeDestroy();
}
