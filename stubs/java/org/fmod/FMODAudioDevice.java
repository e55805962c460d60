// Stand-in for FMOD's audio device, which feeds the native mixer's output to an AudioTrack; there
// is no native mixer here, so it only logs that it starts and stops.
package org.fmod;

import android.util.Log;

public class FMODAudioDevice
{
	private static final String TAG = "FMODAudioDevice";
	public void start()
	{
		Log.i(TAG, "start");
	}

	public void stop()
	{
		Log.i(TAG, "stop");
	}
}
