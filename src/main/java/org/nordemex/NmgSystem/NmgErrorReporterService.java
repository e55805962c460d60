package org.nordemex.NmgSystem;

import android.app.ApplicationErrorReport;
import android.app.IntentService;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Started by NmgErrorReporter.RequestCrashReport with an ApplicationErrorReport; hands the report
 * on to the system's bug report screen (ACTION_APP_ERROR), which can outlive the crashed activity.
 */
public class NmgErrorReporterService extends IntentService
{
	private static final String TAG = "NmgErrorReporterService";

	public NmgErrorReporterService()
	{
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Null when the extra is missing; it is passed on as is.
		ApplicationErrorReport report = intent.getParcelableExtra(Intent.EXTRA_BUG_REPORT);

		NmgDebug.i(TAG, "onHandleIntent: " + report);

		Intent appError = new Intent(Intent.ACTION_APP_ERROR);
		appError.putExtra(Intent.EXTRA_BUG_REPORT, report);
		// Required to start an activity from a service, which has no task of its own.
		appError.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			startActivity(appError);
		}
		catch (ActivityNotFoundException e)
		{
			// With no handler the report is only logged and then dropped.
			NmgDebug.e(TAG, "No activity handles the crash report.", e);
		}
	}
}
