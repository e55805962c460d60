/*
 * Keeps one static dialog that covers the screen with a centred text message, for native code to
 * show and hide. The dialog cannot be cancelled and does not take focus. Initialise builds the
 * dialog and its text view, and must run before SetText or Display, which use them. Deinitialise
 * only drops the references. Initialise, SetText and Display re-post themselves to the activity's
 * UI thread when called from another thread, so in that case they return before the work is done.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.TextView;

public class NmgDisplayBlocker
{
    private static final String TAG = "NmgDisplayBlocker";
    /**
     * Shared by every method; null before Initialise and after Deinitialise.
     */
    static private AlertDialog m_displayBlockerDialog = null;
    static private TextView m_textView;

    public static void Initialise(final Activity a_activity)
    {
        // Off the main thread, the call re-posts itself via runOnUiThread and returns at once; the
        // repeated call then passes this check.
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            a_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    NmgDisplayBlocker.Initialise(a_activity);
                }
            });
            return;
        }

        m_displayBlockerDialog = new AlertDialog.Builder(a_activity, NmgSystem.GetAlertDialogThemeResId()).create();

        // Keep the dialog from taking focus and show it fullscreen.
        m_displayBlockerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        m_displayBlockerDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Not cancellable, so the back key and touches outside cannot close it; only Hide removes
		// it.
		m_displayBlockerDialog.setCancelable(false);

        m_textView = new TextView(a_activity);
        int width = NmgSystem.GetDefaultDisplayWidth(a_activity);
        int height = NmgSystem.GetDefaultDisplayHeight(a_activity);

        // Using the larger side for both dimensions gives a square that covers the screen in
        // either orientation: 1080x1920 gives 1920x1920.
        m_textView.setWidth(Math.max(width, height));
        m_textView.setHeight(Math.max(width, height));
        m_textView.setGravity(Gravity.CENTER);
        m_textView.setText("Waiting for portal response...");

        m_displayBlockerDialog.setView(m_textView);
    }

    public static void Deinitialise()
    {
        NmgDisplayBlocker.m_displayBlockerDialog = null;
        NmgDisplayBlocker.m_textView = null;
    }

    public static void SetText(final Activity a_activity, final String a_text)
    {
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            a_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    NmgDisplayBlocker.SetText(a_activity, a_text);
                }
            });
            return;
        }

        m_textView.setText(a_text);
    }

    public static void Display(final Activity a_activity)
    {
        if(Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            a_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    NmgDisplayBlocker.Display(a_activity);
                }
            });
            return;
        }

        // Centre the dialog and let it fill the screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // Copying first keeps the window's other attributes, such as the flags set in Initialise;
        // only gravity and size change.
        params.copyFrom(m_displayBlockerDialog.getWindow().getAttributes());
        params.gravity = Gravity.CENTER;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        m_displayBlockerDialog.show();

        // Apply the layout once the dialog is shown.
        m_displayBlockerDialog.getWindow().setAttributes(params);
    }

    /**
     * Unlike the other methods, this posts to the UI thread even when already on it, and it does
     * nothing if the dialog was never built.
     */
    static public void Hide(Activity a_activity)
    {
        // The dialog is taken on the calling thread, so a Deinitialise before the UI thread runs
        // this still dismisses it.
        final AlertDialog dialog = m_displayBlockerDialog;
        if(dialog != null)
        {
            a_activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    dialog.dismiss();
                }
            });
        }
    }

    private static native void onNativeInit(Class a_class);
    /**
     * Runs once on class load to register the class with native code.
     */
    static
    {
        onNativeInit(NmgDisplayBlocker.class);
    }
}
