package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import java.lang.reflect.Method;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs under Robolectric so the activity, its permission dialogs and their results happen in the
 * JVM with no device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgPermissionsTest.ShadowPermissionsCallback.class)
public class NmgPermissionsTest extends LauncherCase
{
	/**
	 * Static because the shadow's callback is static. Each entry reads "responseObj [permissions]
	 * [grantResults]".
	 */
	static final List<String> s_completed = new ArrayList<>();

	@Implements(NmgPermissions.class)
	public static class ShadowPermissionsCallback
	{
		/**
		 * Stands in for the engine's native callback so answers can be recorded without the native
		 * library.
		 */
		@Implementation
		protected static void RequestCompleted(long responseObj, String[] permissions, int[] grantResults)
		{
			s_completed.add(responseObj + " " + Arrays.toString(permissions) + " " + Arrays.toString(grantResults));
		}
	}

	@After
	public void tearDown()
	{
		// Deinitialise comes before the clear because it answers any request still pending, and
		// that answer lands in s_completed.
		NmgPermissions.Deinitialise();
		s_completed.clear();
	}

	/** The engine's private entry points, as JNI reaches them. */
	private void engineRequest(String name, Object permissions, long responseObj) throws Exception
	{
		// The type of permissions picks the overload: a String for RequestPermission, a String[]
		// for RequestPermissions.
		Method m = NmgPermissions.class.getDeclaredMethod(name, Activity.class, permissions.getClass(), long.class);
		m.setAccessible(true);
		m.invoke(null, m_activity, permissions, responseObj);
	}

	@Test
	public void requestAsksTheActivityAndReportsItsResult() throws Exception
	{
		NmgPermissions.Initialise();
		String[] permissions = { Manifest.permission.READ_CONTACTS, Manifest.permission.READ_PHONE_STATE };
		assertFalse(NmgPermissions.QueryPermission(m_activity, permissions[0]));

		engineRequest("RequestPermissions", permissions, 42L);
		ShadowActivity.PermissionsRequest request = shadowOf(m_activity).getLastRequestedPermission();
		assertArrayEquals(permissions, request.requestedPermissions);
		assertTrue(s_completed.isEmpty());

		// PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, hence "[0, -1]" in the report.
		m_activity.onRequestPermissionsResult(request.requestCode, permissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
		assertEquals(List.of("42 " + Arrays.toString(permissions) + " [0, -1]"), s_completed);
	}

	@Test
	public void grantedPermissionAnswersAtOnceAndDeinitialiseAnswersWhatIsPending() throws Exception
	{
		NmgPermissions.Initialise();
		shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		assertTrue(NmgPermissions.QueryPermission(m_activity, Manifest.permission.READ_CONTACTS));

		engineRequest("RequestPermission", Manifest.permission.READ_CONTACTS, 7L);
		// An already granted permission opens no dialog and is answered during the call, with [0].
		assertNull(shadowOf(m_activity).getLastRequestedPermission());
		assertEquals(List.of("7 [" + Manifest.permission.READ_CONTACTS + "] [0]"), s_completed);

		engineRequest("RequestPermissions", new String[] { Manifest.permission.READ_PHONE_STATE }, 9L);
		NmgPermissions.Deinitialise();
		// A request still waiting on the activity is answered with empty arrays when Deinitialise
		// runs.
		assertEquals("9 [] []", s_completed.get(1));
	}
}
