// Stand-in for Debug.getMemoryInfo's native part (which Robolectric leaves empty): fills the
// process's proportional set size from this machine's /proc/self/smaps, all of it as otherPss
// since the host process has no Dalvik or native heap split. Robolectric's other Debug shadows stay.
package stubs;

import android.os.Debug;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDebug;

@Implements(Debug.class)
public class ShadowHostDebug extends ShadowDebug
{
	@Implementation
	protected static void getMemoryInfo(Debug.MemoryInfo memoryInfo)
	{
		long pssKb = 0;
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/self/smaps")))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				if (line.startsWith("Pss:"))
				{
					pssKb += Long.parseLong(line.substring(4, line.indexOf(" kB")).trim());
				}
			}
		}
		catch (IOException e)
		{
			// A read failure leaves memoryInfo untouched and reaches no caller.
			return;
		}
		memoryInfo.otherPss = (int)pssKb;
	}
}
