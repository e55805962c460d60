package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgPopupViewTest.ShadowPopupCallback.class)
public class NmgPopupViewTest extends LauncherCase
{
	/**
	 * Static because the shadow's callback is static. It holds the reported indices in order.
	 */
	static final List<Integer> s_clicked = new ArrayList<>();

	@Implements(NmgPopupView.class)
	public static class ShadowPopupCallback
	{
		/**
		 * Stands in for the engine's native callback so clicks can be recorded without the native
		 * library.
		 */
		@Implementation
		protected static void PopupViewButtonClicked(int index) { s_clicked.add(index); }
	}

	@After
	public void tearDown()
	{
		// Hiding a popup that is still shown reports 0, so the list is cleared after the hide.
		NmgPopupView.HidePopupView(m_activity);
		s_clicked.clear();
	}

	@Test
	public void threeButtonsShowTheirOptionsAndReportTheirIndex()
	{
		// Option i sits on buttons[i]: option 0 on negative, option 1 on positive, option 2 on
		// neutral.
		int[] buttons = { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL };
		for (int i = 0; i < 3; i++)
		{
			NmgPopupView.DisplayPopupView(m_activity, "Title", "Message", "Option0", "Option1", "Option2");
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog.isShowing());
			assertEquals("Title", shadowOf(dialog).getTitle().toString());
			assertEquals("Message", shadowOf(dialog).getMessage().toString());
			assertEquals("Option" + i, dialog.getButton(buttons[i]).getText().toString());

			dialog.getButton(buttons[i]).performClick();
			// Runs the main-looper work the click leaves queued before the dialog and the reports
			// are checked.
			idle();
			assertFalse(dialog.isShowing());
		}
		// Option 0 is 1, option 1 is 2, option 2 is 3; the dismiss after a click reports nothing.
		assertEquals(List.of(1, 2, 3), s_clicked);
	}

	@Test
	public void oneAndTwoButtonsDismissANewPopupOrHideReportInvalid()
	{
		NmgPopupView.DisplayPopupView(m_activity, "T", "M", "OK", "", "");
		AlertDialog one = ShadowAlertDialog.getLatestAlertDialog();
		// With the second and third options empty, only the negative button is visible.
		assertEquals(View.GONE, one.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		assertEquals(View.GONE, one.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility());
		one.dismiss();
		idle();
		// A dismissal without a button click reports 0.
		assertEquals(List.of(0), s_clicked);

		NmgPopupView.DisplayPopupView(m_activity, "T", "M", "OK", "Cancel", "");
		AlertDialog two = ShadowAlertDialog.getLatestAlertDialog();
		// With two options, the second one goes on the positive button.
		assertEquals("Cancel", two.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		// A new popup dismisses the one shown, and so does the caller's hide; each reports invalid.
		NmgPopupView.DisplayPopupView(m_activity, "T", "M", "OK", "", "");
		AlertDialog three = ShadowAlertDialog.getLatestAlertDialog();
		NmgPopupView.HidePopupView(m_activity);
		idle();
		assertTrue(shadowOf(two).hasBeenDismissed());
		assertTrue(shadowOf(three).hasBeenDismissed());
		assertEquals(List.of(0, 0, 0), s_clicked);
	}
}
