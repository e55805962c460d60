package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ApplicationErrorReport;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NmgErrorReporterServiceTest
{
	@Test
	public void crashReportRequestReachesTheBugReportScreen()
	{
		// Builds its own launcher instead of extending LauncherCase, and tears it down at the end.
		ActivityController<NmgAppStartUpActivity> c = Robolectric.buildActivity(NmgAppStartUpActivity.class).setup();
		Application app = c.get().getApplication();

		assertTrue(NmgErrorReporter.RequestCrashReport(c.get(), new IllegalStateException("boom")));

		// RequestCrashReport starts the reporter service instead of showing the bug report screen
		// itself.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(NmgErrorReporterService.class.getName(), started.getComponent().getClassName());
		NmgErrorReporterService service = Robolectric.buildService(NmgErrorReporterService.class, started).create().get();
		// Called directly so the work finishes on this thread before the checks below.
		service.onHandleIntent(started);

		Intent shown = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_APP_ERROR, shown.getAction());
		// The report carries the exception's class name and message.
		ApplicationErrorReport report = shown.getParcelableExtra(Intent.EXTRA_BUG_REPORT);
		assertEquals(app.getPackageName(), report.packageName);
		assertEquals(ApplicationErrorReport.TYPE_CRASH, report.type);
		assertEquals("java.lang.IllegalStateException", report.crashInfo.exceptionClassName);
		assertEquals("boom", report.crashInfo.exceptionMessage);
		c.pause().stop().destroy();
	}
}
