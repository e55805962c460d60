/*
 * Shows at most one alert dialog at a time for native code, with up to three buttons, and reports
 * the user's choice back through PopupViewButtonClicked. Calls from other threads are re-posted to
 * the UI thread. A button click reports its index, 1 to 3, while a dismissal without a click
 * reports BUTTON_INDEX_INVALID. The shared static dialog means showing a new popup hides the old
 * one.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.WindowManager;

public class NmgPopupView
{
	private static final String		TAG							= "NmgPopupView";

	// Constants
	static private final int BUTTON_INDEX_INVALID = 0;
	static private final int BUTTON_INDEX_0		= 1;
	static private final int BUTTON_INDEX_1		= 2;
	static private final int BUTTON_INDEX_2		= 3;
	static private final int BUTTON_INDEX_3		= 4;

	// Variables
	private static AlertDialog m_PopupViewDialog = null;
	/**
	 * Set by a button click so that the dismissal which follows it is not reported as a second
	 * result.
	 */
	private static boolean m_HasToIgnoreDismiss = false;
	
	public static void DisplayPopupView(	final Activity activity, final String strTitle, final String strMessage,
											final String strOption0, final String strOption1, final String strOption2)
	{	
		// Dialogs must be built on the UI thread, so the call is re-posted there with the same
		// arguments.
		if (Looper.getMainLooper().getThread() != Thread.currentThread())
    {
      activity.runOnUiThread(new Runnable() {
        public void run() {
        	DisplayPopupView(activity, strTitle, strMessage, strOption0, strOption1, strOption2);
        }
      });
      return;
    }
		
		// Cleared for each new dialog, so a dismissal without a click is reported as
		// BUTTON_INDEX_INVALID.
		m_HasToIgnoreDismiss = false;
		
		if (m_PopupViewDialog != null)
		{
			HidePopupView(activity);
		}
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(activity, NmgSystem.GetAlertDialogThemeResId());
		
		DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener()
		{
			public void onDismiss(DialogInterface dialog)
			{
				if (m_HasToIgnoreDismiss == false)
					PopupViewButtonClicked(BUTTON_INDEX_INVALID);
			}
		};

    DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener()
    {
			public void onClick(DialogInterface dialog, int which)
			{
				int UiButtonIndex = BUTTON_INDEX_INVALID;
				// Maps dialog buttons to indices: the negative button, labelled strOption0, gives
				// 1; positive gives 2; neutral gives 3.
				switch(which)
				{
				case DialogInterface.BUTTON_NEGATIVE:
					UiButtonIndex = BUTTON_INDEX_0;
					break;
					
				case DialogInterface.BUTTON_POSITIVE:
					UiButtonIndex = BUTTON_INDEX_1;
					break;

				case DialogInterface.BUTTON_NEUTRAL:
					UiButtonIndex = BUTTON_INDEX_2;
					break;
				}

				// Set before the callback, so the dismiss listener stays silent for this click.
				m_HasToIgnoreDismiss = true;
				PopupViewButtonClicked(UiButtonIndex);
			}
		};
		       
    builder.setTitle(strTitle);
    builder.setMessage(strMessage);
    builder.setNegativeButton(strOption0, buttonClickListener);
    // Option 0 is always added; options 1 and 2 appear only when their text is not empty.
    if (strOption1.length() > 0) builder.setPositiveButton(strOption1, buttonClickListener);
    if (strOption2.length() > 0) builder.setNeutralButton(strOption2, buttonClickListener);
    
    // create and show the dialog based on the selected option list
		m_PopupViewDialog = builder.create();
		m_PopupViewDialog.setOnDismissListener(dismissListener);

	    // don't dim the content behind the dialog
	    WindowManager.LayoutParams params = m_PopupViewDialog.getWindow().getAttributes();
	    // Clears the dim flag so the content behind the dialog stays undimmed.
	    params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
	    m_PopupViewDialog.getWindow().setAttributes(params);

		m_PopupViewDialog.show();
	}
	
	public static void HidePopupView(final Activity activity)
	{
    if (Looper.getMainLooper().getThread() != Thread.currentThread())
    {
      activity.runOnUiThread(new Runnable() {
        public void run() {
        	HidePopupView(activity);
        }
      });
      return;
    }

		if (m_PopupViewDialog != null)
		{
			// dismiss() closes the window; a dialog still shown reports the invalid button through
			// its dismiss listener.
			m_PopupViewDialog.dismiss();
			m_PopupViewDialog = null;
		}
	}
	
	private static native void onNativeInit(Class<?> thisClass);
	public static native void PopupViewButtonClicked(int buttonIndex);

	static
	{
		onNativeInit(NmgPopupView.class);
	}
}
