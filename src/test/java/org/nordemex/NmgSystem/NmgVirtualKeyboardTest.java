package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.nordemex.NmgSystem.NmgVirtualKeyboard.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgVirtualKeyboardTest.ShadowKeyboardCallbacks.class)
public class NmgVirtualKeyboardTest extends LauncherCase
{
	/**
	 * Holds reports in arrival order: a String from CharactersChanged, a Boolean from
	 * KeyboardDismissed.
	 */
	static final List<Object> s_calls = new ArrayList<>();

	@Implements(NmgVirtualKeyboard.class)
	public static class ShadowKeyboardCallbacks
	{
		@Implementation
		protected static void KeyboardDismissed(boolean textAvailable) { s_calls.add(textAvailable); }

		@Implementation
		protected static void CharactersChanged(String str) { s_calls.add(str); }
	}

	@After
	public void tearDown()
	{
		// Idles after the reset so any report it queues arrives before the list is cleared.
		resetKeyboard(m_activity);
		idle();
		s_calls.clear();
	}

	private EditText open(int type, int maxLength, String text, boolean hidden)
	{
		// The last argument is the screen width, which getCurrentScreenWidth later returns.
		openKeyboard(m_activity, type, maxLength, "Name", text, hidden, 480);
		return find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
	}

	/**
	 * Depth-first search. Returns the first EditText found, or null if there is none.
	 */
	private static EditText find(View view)
	{
		if (view instanceof EditText) return (EditText)view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup)view).getChildCount(); i++)
		{
			EditText found = find(((ViewGroup)view).getChildAt(i));
			if (found != null) return found;
		}
		return null;
	}

	@Test
	public void typingReportsCharactersAndDoneReportsTheText()
	{
		EditText edit = open(0, -1, "abc", false);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("abc", getKeyboardResult());
		assertEquals(480, getCurrentScreenWidth());

		edit.append("d");
		edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
		idle();
		// The edit reports the whole text, then Done reports true for text available.
		assertEquals(List.of("abcd", true), s_calls);
		assertFalse(dialog.isShowing());
		assertEquals("abcd", getKeyboardResult());

		resetKeyboard(m_activity);
		// The reset clears both the result text and the stored screen width.
		assertEquals("", getKeyboardResult());
		assertEquals(0, getCurrentScreenWidth());
	}

	@Test
	public void backAndDismissAndCloseReportCancelOnce()
	{
		EditText edit = open(0, -1, "", false);
		// Back is consumed (true) and reported as a cancel, false.
		assertTrue(edit.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals(List.of(false), s_calls);

		open(0, -1, "", false);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		idle();
		assertEquals(List.of(false, false), s_calls);

		open(0, -1, "", false);
		closeKeyboard(m_activity, true);
		idle();
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Closing with true reports true, unlike back and dismiss.
		assertEquals(List.of(false, false, true), s_calls);
	}

	@Test
	public void keyboardTypesLengthLimitAndHiddenField()
	{
		// Indexed by keyboard type. Types 0 and 1 both give plain text, and types 2 and 5 both
		// give numbers.
		int[] expected = { InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_TEXT, InputType.TYPE_CLASS_NUMBER,
						   InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
						   InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, InputType.TYPE_CLASS_NUMBER };
		for (int type = 0; type < expected.length; type++)
		{
			EditText edit = open(type, -1, "", false);
			// Masks out the flag bits so only class and variation are compared.
			assertEquals("type " + type, expected[type], edit.getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
			resetKeyboard(m_activity);
		}

		EditText limited = open(0, 5, "", true);
		// A hidden field is made INVISIBLE.
		assertEquals(View.INVISIBLE, limited.getVisibility());
		limited.setText("abcdefgh");
		// The 5-character limit cuts the text, and only the cut text is reported.
		assertEquals("abcde", getKeyboardResult());
		assertEquals(List.of("abcde"), s_calls);
	}
}
