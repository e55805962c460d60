package org.nordemex.NmgSystem;

import static org.junit.Assert.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NmgErrorReporterTest extends LauncherCase
{
	@Test
	public void reporterInstallsItselfAndPassesExceptionsToThePreviousHandler() throws Exception
	{
		Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
		List<Throwable> seen = Collections.synchronizedList(new ArrayList<>());
		// A recording handler goes in first, so the reporter finds it as the previous handler and
		// chains to it.
		Thread.setDefaultUncaughtExceptionHandler((thread, t) -> seen.add(t));
		// Clears errors recorded by earlier tests.
		com.flurry.android.FlurryAgent.reset();
		try
		{
			NmgErrorReporter reporter = new NmgErrorReporter(m_activity);
			assertSame(reporter, Thread.getDefaultUncaughtExceptionHandler());

			RuntimeException thrown = new RuntimeException("thrown");
			reporter.ThrowUncaughtException(thrown);
			Thread worker = new Thread(() -> { throw new IllegalStateException("uncaught"); });
			worker.start();
			// The bounded join makes a hang fail the test instead of blocking it.
			worker.join(10000);

			assertEquals(2, seen.size());
			assertSame(thrown, seen.get(0));
			assertEquals("uncaught", seen.get(1).getMessage());
			// Both reached Flurry first, found by reflection.
			List<Object[]> errors = com.flurry.android.FlurryAgent.getErrors();
			assertEquals(2, errors.size());
			assertArrayEquals(new Object[] { "uncaught", "RuntimeException", thrown }, errors.get(0));
		}
		finally
		{
			// Restores the process-wide handler whatever the outcome.
			Thread.setDefaultUncaughtExceptionHandler(saved);
		}
	}
}
