// Stand-in for the Tapjoy SDK's TapjoyLog: the SDK's log, written only while enabled.
package com.tapjoy;

import android.util.Log;

public class TapjoyLog
{
	private static boolean s_enabled = false;

	public static void enableLogging(boolean enable)
	{
		s_enabled = enable;
	}

	static void i(String tag, String msg)
	{
		if (s_enabled)
			Log.i(tag, msg);
	}
}
