/*
 * Shows a single-line text field in a dialog anchored to the bottom of the screen, so native code
 * can collect text input and get results back through native callbacks. openKeyboard builds the
 * field and dialog on the UI thread and focuses the field; a delayed focus handler then raises the
 * soft keyboard once. Each edit goes to CharactersChanged. Done/Enter, Back or dismissing the
 * dialog leads to closeKeyboard, which calls KeyboardDismissed, hides the IME and cancels the
 * dialog. All state sits in static fields, so a new openKeyboard replaces the previous references,
 * and resetKeyboard clears them.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

public class NmgVirtualKeyboard
{
	private static final String TAG = "NmgVirtualKeyboard";
	
	static { onNativeInit( NmgVirtualKeyboard.class ); }
	
	private static AlertDialog m_VirtualKeyboardDialog = null;
	private static EditText m_KeyboardEditText = null;
	private static int		m_currentWidth = 0;
	
	/**
	 * Guards showSoftInput so it runs at most once per open, even if focus changes several times.
	 */
	private static boolean m_KeyboardShown = false;
	
	public static void openKeyboard( final Activity activity, final int vkType, final int maxResultTextLength, final String descriptionText, final String defaultText, final boolean hiddenTextField, final int scrW )
	{
		// Views must be built on the main thread, so a call from another thread re-posts itself
		// there with the same arguments and returns.
		if( Looper.getMainLooper().getThread() != Thread.currentThread() )
		{
			activity.runOnUiThread( new Runnable() {
				public void run() {
					openKeyboard( activity, vkType, maxResultTextLength, descriptionText, defaultText, hiddenTextField, scrW );
				}
			});
			
			return;
		}
		
		processOrientation(scrW);
		// Cleared so the focus handler can raise the IME for this new field.
		m_KeyboardShown = false;

		m_KeyboardEditText = new EditText( activity )
		{
			@Override
			public boolean onKeyPreIme(int keyCode, KeyEvent event)
			{
				// Back button
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					closeKeyboard( activity, false );
					return true; 
				}

				return false;
			}
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				final int height = getSuggestedMinimumHeight();
				
				setMeasuredDimension(widthMeasureSpec, height);
				if (m_VirtualKeyboardDialog != null )
				{
					android.view.WindowManager.LayoutParams frameLayoutParams = m_VirtualKeyboardDialog.getWindow().getAttributes();
					// Recomputed on each measure, so the offset follows the field height; for
					// example, a height of 100 gives y = -50.
					frameLayoutParams.y = -height/2;		// to move texteditbox down outside of screen  
					frameLayoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
					m_VirtualKeyboardDialog.getWindow().setAttributes(frameLayoutParams);
				}
			}
		};
		
		// vkType indexes the table at the end of the class, so it must be 0 to 5; for example, 2
		// gives a numeric field.
		m_KeyboardEditText.setInputType(NmgVirtualKeyboardType[vkType]);
		m_KeyboardEditText.setLayoutParams( new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) );
		m_KeyboardEditText.setSingleLine( true );
		m_KeyboardEditText.setText( defaultText );
		m_KeyboardEditText.setHint( descriptionText );
		// Keeps the IME out of fullscreen extract mode, so the dialog's own field stays in use.
		m_KeyboardEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		
		// Any negative value means no limit, while 0 allows no characters at all.
		if( maxResultTextLength > -1 )
		{
			m_KeyboardEditText.setFilters( new InputFilter[] { new InputFilter.LengthFilter( maxResultTextLength ) } );
		}
		
		if( hiddenTextField )
		{
			m_KeyboardEditText.setVisibility( View.INVISIBLE );
		}
		
		
		m_KeyboardEditText.setOnEditorActionListener( new TextView.OnEditorActionListener() {		
			@Override
			public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
			{
				// An IME action arrives with a null event, and a hardware Enter key arrives with
				// an event; both report that text is available.
				if( actionId == EditorInfo.IME_ACTION_DONE ||
					( event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER ) )
				{
					NmgDebug.i( TAG, "Keyboard IME_ACTION_DONE" );
					
					closeKeyboard( activity, true );
					
					return true;
				}
				
				return false;
			}
		});
		
		// Added after setText, so the default text does not trigger CharactersChanged.
		m_KeyboardEditText.addTextChangedListener( new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after)
			{				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				CharactersChanged( s.toString() );
			}
		});
		
		m_VirtualKeyboardDialog = new AlertDialog.Builder( activity, NmgSystem.GetAlertDialogThemeResId() ).create();
		m_VirtualKeyboardDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {			
			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// closeKeyboard nulls the dialog right after cancelling it, so this check stops a
				// second KeyboardDismissed; other dismissals report false.
				if( m_VirtualKeyboardDialog != null)
				{
					closeKeyboard( activity, false );
				}
			}
		});
		
		// Converts 4 dp to pixels with rounding; for example, at density 2.0 the result is 8.5,
		// which truncates to 8.
		int horizontalMargin = (int) (4.0f * activity.getResources().getDisplayMetrics().density + 0.5f);
		int topMargin = horizontalMargin;
		
		// ALWAYS_HIDDEN stops the IME from opening just because the window gains focus; the focus
		// handler below opens it explicitly instead.
		m_VirtualKeyboardDialog.getWindow().setSoftInputMode(	WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
																WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE );		
		m_VirtualKeyboardDialog.setView( m_KeyboardEditText, horizontalMargin, topMargin, horizontalMargin, 0 );
		
		android.view.WindowManager.LayoutParams frameLayoutParams = m_VirtualKeyboardDialog.getWindow().getAttributes();
		
		frameLayoutParams.gravity = Gravity.BOTTOM;
		// Removes the dim, so the content behind the dialog stays fully visible.
		frameLayoutParams.flags = frameLayoutParams.flags & ~android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		frameLayoutParams.width = android.view.WindowManager.LayoutParams.MATCH_PARENT;
		
		m_VirtualKeyboardDialog.getWindow().setAttributes(frameLayoutParams);
		
		m_VirtualKeyboardDialog.show();
		
		m_KeyboardEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			public void onFocusChange(final View v, final boolean hasFocus) {
				// Runs 200 ms later on the field's queue and uses the hasFocus value captured when
				// focus changed.
				m_KeyboardEditText.postDelayed( new Runnable() {
					public void run() {
						if( hasFocus && !m_KeyboardShown )
						{
							InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.showSoftInput( m_KeyboardEditText, 0);
							
							m_KeyboardShown = true;
						}
					}
				}, 200 );
			}
		});
		// Fires the focus listener above, which raises the IME.
		m_KeyboardEditText.requestFocus();
	}
	
	/**
	 * Returns the width from the last open, or 0 after resetKeyboard.
	 */
	public static int getCurrentScreenWidth() {
		return m_currentWidth;
	}
	
	/**
	 * The field is not cleared here, so getKeyboardResult keeps returning the last text until
	 * resetKeyboard.
	 */
	public static void closeKeyboard( final Activity activity, final boolean textAvailable )
	{
		// Always posts the work, which runs immediately when already on the UI thread.
		activity.runOnUiThread( new Runnable() {
			public void run() {
				if( m_VirtualKeyboardDialog != null )
				{
					// Native code is notified while the field still holds the final text.
					KeyboardDismissed( textAvailable );
					
					InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);	
					imm.hideSoftInputFromWindow( m_KeyboardEditText.getWindowToken(), 0 );
					
					if( m_VirtualKeyboardDialog != null )
					{
						m_VirtualKeyboardDialog.cancel();
						m_VirtualKeyboardDialog = null;
					}
				}
			}
		});
	}
	
	/**
	 * The dialog reference is nulled right after cancel, so the dismiss listener skips
	 * closeKeyboard and no KeyboardDismissed is sent.
	 */
	public static void resetKeyboard( final Activity activity )
	{
		activity.runOnUiThread( new Runnable() {
			public void run() {
				if( m_VirtualKeyboardDialog != null )
				{
					m_VirtualKeyboardDialog.cancel();
					m_VirtualKeyboardDialog = null;
				}

				m_KeyboardEditText = null;
				m_currentWidth = 0;
			}
		});
	}
	
	public static void processOrientation(int scrW)
	{
		m_currentWidth = scrW;
	}
	
	public static String getKeyboardResult()
	{
		if (m_KeyboardEditText != null)
		{	
			return m_KeyboardEditText.getText().toString();
		}
		
		// Returned when no keyboard was opened or after resetKeyboard.
		return new String("");
	}
	
	private static native void onNativeInit( Class<?> clazz );
	public static native void KeyboardDismissed( boolean textAvailable );
	public static native void CharactersChanged( String str );
	
	// Input types, indexed by the keyboard type passed from native code
	private static int[] NmgVirtualKeyboardType =
		{
			InputType.TYPE_CLASS_TEXT,
			InputType.TYPE_CLASS_TEXT,
			InputType.TYPE_CLASS_NUMBER,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
			InputType.TYPE_CLASS_NUMBER,
		};
	
};
