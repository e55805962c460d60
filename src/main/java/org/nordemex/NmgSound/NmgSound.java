/*
 * Loads the FMOD native libraries, trying the "L" pair first and falling back to the plain pair,
 * then creates an org.fmod.FMODAudioDevice by reflection and keeps it in a static field. onCreate
 * must run first: onStart sends volume keys to the music stream and calls the device's start,
 * onStop calls stop, and onDestroy drops the reference. If loading or creation fails, the field
 * stays null and start and stop are skipped. Library and reflection errors are logged, not
 * rethrown.
 */
package org.nordemex.NmgSound;

import android.app.Activity;
import android.media.AudioManager;

import java.lang.reflect.Method;

import org.nordemex.NmgSystem.NmgDebug;

public class NmgSound {

	private static final String TAG = "NmgSound";
	
	/**
	 * Reached only through reflection; null makes onStart and onStop skip the device.
	 */
	private static Object m_FModAudioDevice = null;

	/**
	 * When false, onCreate still loads the libraries but creates no device.
	 */
	private static boolean m_useFModAudioDevice = true;

	public static void onCreate() {

		// Load FMOD native libraries
		boolean success = true;
		try
		{
			try
			{
				// If either of these fails, both plain libraries are loaded instead; failure there
				// reaches the outer catch.
				System.loadLibrary("fmodexL");
				System.loadLibrary("fmodeventL");
			}
			catch (UnsatisfiedLinkError e)
			{
				try
				{
					System.loadLibrary("fmodex");
					System.loadLibrary("fmodevent");
				}
				catch (UnsatisfiedLinkError ee)
				{
					throw ee;
				}
			}
		}
		catch (Throwable t)
		{
			NmgDebug.w(TAG, "Couldn't load FMOD shared libraries", t);
			// Blocks device creation below, so the field stays null.
			success = false;
		}

		// Create FModAudioDevice instance
		if (m_useFModAudioDevice && success && m_FModAudioDevice == null)
		{
			try
			{
				Class<?> fmodAudioDeviceClass;
				fmodAudioDeviceClass = Class.forName("org.fmod.FMODAudioDevice");
				if (fmodAudioDeviceClass != null)
				{
					// Needs a public no-argument constructor; any failure leaves the field null,
					// and a repeated onCreate keeps an existing instance.
					m_FModAudioDevice = fmodAudioDeviceClass.newInstance();
				}
			}
			catch (Exception e)
			{
				NmgDebug.e(TAG, "Couldn't load FMOD audio device", e);
			}
		}
	}

	public static void onDestroy(Activity mainActivity) {

		// onStart and onStop skip the device until onCreate runs again.
		m_FModAudioDevice = null;
	}

	public static void onStart(Activity mainActivity) {

		// Set volume control stream type to stream_music by default. This mean
		// that when the volume buttons are being pressed without a live
		// activity playing audio, it will default to setting the music stream
		// volume.
		mainActivity.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Start FMOD audio device
		if (m_FModAudioDevice != null)
		{
			try
			{
				Class<?> fmodAudioDeviceClass;
				fmodAudioDeviceClass = Class.forName("org.fmod.FMODAudioDevice");
				if (fmodAudioDeviceClass != null)
				{
					Method method = null;
					// getMethod throws NoSuchMethodException if start is absent; the catch below
					// logs it.
					method = fmodAudioDeviceClass.getMethod("start");
					if (method != null)
					{
						NmgDebug.d(TAG, "Invoke: org.fmod.FMODAudioDevice.start");
						method.invoke(m_FModAudioDevice);
					}
				}
			}
			catch (Exception e)
			{
				NmgDebug.d(TAG, "Couldn't invoke org.fmod.FMODAudioDevice.start", e);
			}
		}
	}

	public static void onStop(Activity mainActivity) {

		// Stop FMOD audio device
		if (m_FModAudioDevice != null)
		{
			try
			{
				Class<?> fmodAudioDeviceClass;
				fmodAudioDeviceClass = Class.forName("org.fmod.FMODAudioDevice");
				if (fmodAudioDeviceClass != null)
				{
					Method method = null;
					method = fmodAudioDeviceClass.getMethod("stop");
					if (method != null)
					{
						NmgDebug.d(TAG, "Invoke: org.fmod.FMODAudioDevice.stop");
						method.invoke(m_FModAudioDevice);
					}
				}
			}
			catch (Exception e)
			{
				NmgDebug.d(TAG, "Couldn't invoke org.fmod.FMODAudioDevice.stop", e);
			}
		}
	}
}
