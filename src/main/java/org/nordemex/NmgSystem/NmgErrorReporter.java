/*
 * Installs itself as the process-wide default uncaught exception handler and can start a crash
 * report service. The constructor stores the previous default handler. uncaughtException first
 * reports the throwable to an optional class found by name through reflection, then hands it on to
 * that previous handler so the usual crash handling follows. ThrowUncaughtException runs the same
 * path for a throwable the caller supplies. RequestCrashReport builds a crash
 * ApplicationErrorReport and sends it to NmgErrorReporterService in an intent.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.ApplicationErrorReport;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.reflect.Method;

public class NmgErrorReporter implements Thread.UncaughtExceptionHandler
{
    private static final String TAG = "NmgErrorReporter";
    private Thread.UncaughtExceptionHandler m_defaultExceptionHandler;
    private Activity m_hostActivity;

    public NmgErrorReporter(Activity a_hostActivity)
    {
        m_hostActivity = a_hostActivity;

        // Override the defaultUncaughtExceptionHandler to perform our own handling.
        m_defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // A second instance chains to the first, since the first reporter is then the stored
        // previous handler.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    /**
     * Calls the handler directly on the current thread, so whatever the previous handler does runs
     * here too.
     */
    public void ThrowUncaughtException(Throwable t)
    {
        Log.i(TAG, "ThrowUncaughtException");
        uncaughtException(Thread.currentThread(), t);
    }

    @Override
    public void uncaughtException(Thread a_thread, Throwable a_throwable)
    {
        Log.e(TAG, "Caught a " + a_throwable.getClass().getSimpleName() + " exception.");

        try
        {
            // An absent class or method throws and lands in the Exception catch below, and the
            // chained handler still runs in finally.
            Method flurryErrorMethod = Class.forName("com.flurry.android.FlurryAgent").getMethod("onError", String.class, String.class, Throwable.class);
            if(flurryErrorMethod != null)
            {
                Log.v(TAG, "Invoke: com.flurry.android.FlurryAgent.onError");
                // The method is static, so the receiver is null; the simple class name is the
                // second argument.
                flurryErrorMethod.invoke(null, "uncaught", a_throwable.getClass().getSimpleName(), a_throwable);
            }
        }
        catch(Exception e)
        {
            Log.w(TAG, "Failed to report uncaught exception to Flurry. FlurryAgent class not found.");
        }
        catch(Throwable t)
        {
            // Other failures while reporting are ignored.
        }
        finally
        {
            // Call original handler
            if(m_defaultExceptionHandler != null)
                m_defaultExceptionHandler.uncaughtException(a_thread, a_throwable);
        }
    }

    /**
     * Static, so it needs no constructed reporter. Returns true once the service start is
     * requested, and false if building the report or starting the service throws.
     */
    static public boolean RequestCrashReport(Activity a_hostActivity, Throwable a_exception)
    {
        NmgDebug.i(TAG, "RequestCrashReport: " + a_hostActivity);
        try
        {
            PackageManager pm = a_hostActivity.getPackageManager();
            ApplicationErrorReport report = new ApplicationErrorReport();
            report.type = ApplicationErrorReport.TYPE_CRASH;
            report.time = System.currentTimeMillis();
            report.systemApp = false;
            report.packageName = a_hostActivity.getPackageName();
            report.processName = a_hostActivity.getComponentName().getShortClassName();

            // A failed installer lookup only leaves that field unset; the report is still sent.
            try
            {
                report.installerPackageName = pm.getInstallerPackageName(report.packageName);
            }
            catch (Exception e)
            {
                Log.w(TAG, "Failed to retrieve application installer package.", e);
            }

            // CrashInfo takes the exception class, message and stack trace from the throwable.
            report.crashInfo = new ApplicationErrorReport.CrashInfo(a_exception);

            Intent intent = new Intent(a_hostActivity.getApplicationContext(), NmgErrorReporterService.class);
            intent.putExtra(Intent.EXTRA_BUG_REPORT, report);
            a_hostActivity.startService(intent);
            return true;
        }
        catch(Exception e)
        {
            Log.e(TAG, "Failed to launch error reporter service.", e);
            return false;
        }
    }

    private static native void onNativeInit(Class a_class);

    /**
     * Runs once on class load to register the class with native code.
     */
    static
    {
        onNativeInit(NmgErrorReporter.class);
    }
}
