package org.nordemex.NmgSystem;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.After;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The launcher activity running, as the engine's calls find it; taken down after each test. */
abstract class LauncherCase
{
	final ActivityController<NmgAppStartUpActivity> m_controller = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
	final Activity m_activity = m_controller.get();

	@After
	public void stopLauncher()
	{
		m_controller.pause().stop().destroy();
	}

	/**
	 * Runs everything posted to the main looper, such as the engine's posts to the UI thread.
	 */
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}
}
