// The program's start under Robolectric: builds the launcher activity from the real manifest,
// runs it through create, start, resume, pause, stop and destroy, and prints the log and the
// events a receiver registered for every event got. Run it with: mvn -B test -Dtest=NmgLaunch
package stubs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.nordemex.NmgAppStartUp.NmgAppStartUpActivity;
import org.nordemex.NmgSystem.NmgActivityEventsBroadcast;
import org.nordemex.NmgSystem.NmgActivityEventsReceiver;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class NmgLaunch
{
	@Test
	public void launch()
	{
		ShadowLog.stream = System.out;
		NmgActivityEventsReceiver printer = new NmgActivityEventsReceiver()
		{
			@Override
			public boolean handleActivityEvents(int eventType, Activity activity, Intent intent, Bundle extras)
			{
				System.out.println("event " + eventType + " from " + activity.getClass().getSimpleName());
				return false;
			}
		};
		NmgActivityEventsBroadcast.RegisterEventsListener(printer, 0x3FF);

		Intent launch = Intent.makeMainActivity(new android.content.ComponentName("org.nordemex.NmgAppStartUp", NmgAppStartUpActivity.class.getName()));
		Robolectric.buildActivity(NmgAppStartUpActivity.class, launch).create().start().resume().visible().pause().stop().destroy();

		NmgActivityEventsBroadcast.UnregisterEventsListener(printer);
	}
}
