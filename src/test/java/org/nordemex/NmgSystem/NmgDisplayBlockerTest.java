package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class NmgDisplayBlockerTest extends LauncherCase
{
	@Test
	public void blockerShowsItsTextOverTheScreenAndHides()
	{
		// The text is set before Display, and the shown dialog's view carries it.
		NmgDisplayBlocker.Initialise(m_activity);
		NmgDisplayBlocker.SetText(m_activity, "Please wait");
		NmgDisplayBlocker.Display(m_activity);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals("Please wait", ((TextView)shadowOf(dialog).getView()).getText().toString());
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
		// The blocker covers the full width but takes no focus.
		assertTrue((params.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);

		NmgDisplayBlocker.Hide(m_activity);
		// Hide posts the dismissal to the UI thread, so it takes effect only after idle().
		idle();
		assertFalse(dialog.isShowing());
		NmgDisplayBlocker.Deinitialise();
	}

	@Test
	public void hideThenDeinitialiseFromAnotherThreadDismissesTheDialog() throws Exception
	{
		NmgDisplayBlocker.Initialise(m_activity);
		NmgDisplayBlocker.Display(m_activity);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

		// The engine's thread: Hide posts to the UI thread, which runs after Deinitialise.
		Thread engine = new Thread(() -> { NmgDisplayBlocker.Hide(m_activity); NmgDisplayBlocker.Deinitialise(); });
		engine.start();
		engine.join();
		// The posted Hide runs here, after Deinitialise has already returned, and must still
		// dismiss the dialog.
		idle();
		assertTrue(shadowOf(dialog).hasBeenDismissed());
	}
}
