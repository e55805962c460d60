package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.nordemex.NmgSystem.NmgSystem.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NmgSystemTest extends LauncherCase
{
	@After
	public void tearDown()
	{
		// The flag is static and outlives this test. Without the reset, a later test would start
		// with immersive mode on.
		s_immersiveModeEnabled = false;
	}

	@Test
	public void filesAndStorage() throws Exception
	{
		String files = GetFilesDir(m_activity);
		assertEquals(m_activity.getFilesDir().getAbsolutePath(), files);
		assertTrue(new File(GetExternalFilesDir(m_activity)).isDirectory());
		String external = GetExternalStorageDirectory(m_activity);
		assertTrue(new File(external).isDirectory());
		assertFalse(GetApkPath(m_activity).isEmpty());
		assertNotNull(GetAssetManager(m_activity));

		// Under the files directory, so the test writes only into app storage.
		String dir = files + "/a/b";
		assertFalse(PathExists(dir));
		// Creates the missing parent "a" along with "b".
		assertTrue(CreateDirectoryPath(dir));
		assertTrue(new File(dir).isDirectory());
		Files.writeString(new File(dir, "src").toPath(), "data");
		assertTrue(CopyMoveFile(dir + "/src", dir + "/copy", false));
		// The move reuses src after the copy, so the copy must have left src in place.
		assertTrue(CopyMoveFile(dir + "/src", dir + "/moved", true));
		assertFalse(PathExists(dir + "/src"));
		assertEquals("data", Files.readString(new File(dir, "moved").toPath()));
		// Refused: a missing source, an existing target.
		assertFalse(CopyMoveFile(dir + "/src", dir + "/other", false));
		assertFalse(CopyMoveFile(dir + "/copy", dir + "/moved", true));
		// A refused move leaves its source where it was.
		assertTrue(PathExists(dir + "/copy"));

		assertTrue(GetAvailableBytesAt(dir) > 0);
		// A path that does not exist gives -1, not 0.
		assertEquals(-1, GetAvailableBytesAt(dir + "/none"));

		assertFalse(GetIsExternalStorageLegacy());
		ShadowEnvironment.setIsExternalStorageLegacy(true);
		assertTrue(GetIsExternalStorageLegacy());
		assertTrue(GetIsExternalStoragePathLegacy(external));
		// Robolectric registers no storage volume of its own; a device always has one.
		ShadowEnvironment.addExternalDir(external);
		assertTrue(GetIsExternalStorageManager());
		// With the manage-storage app op set to ignored, the same query answers false.
		shadowOf((AppOpsManager)m_activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
				m_activity.getApplicationInfo().uid, m_activity.getPackageName(), AppOpsManager.MODE_IGNORED);
		assertFalse(GetIsExternalStorageManager());
	}

	/** A device below API 29: Environment has none of these queries, so calling one throws. */
	@Implements(Environment.class)
	public static class ShadowOldEnvironment extends ShadowEnvironment
	{
		@Implementation
		protected static boolean isExternalStorageLegacy() { throw new NoSuchMethodError("isExternalStorageLegacy"); }
		@Implementation
		protected static boolean isExternalStorageLegacy(File path) { throw new NoSuchMethodError("isExternalStorageLegacy"); }
		@Implementation
		protected static boolean isExternalStorageManager() { throw new NoSuchMethodError("isExternalStorageManager"); }
	}

	@Test
	@Config(shadows = ShadowOldEnvironment.class)
	public void storageQueriesBelowApi29AnswerFalse()
	{
		int sdk = Build.VERSION.SDK_INT;
		// Lowers SDK_INT so the code takes its pre-29 path. The shadows throw as the absent
		// methods would, so this only passes if those calls are never reached.
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
		try
		{
			assertFalse(GetIsExternalStorageManager());
			assertFalse(GetIsExternalStorageLegacy());
			assertFalse(GetIsExternalStoragePathLegacy(GetExternalStorageDirectory(m_activity)));
		}
		finally
		{
			// SDK_INT is a static field shared with later tests, so it is restored even when an
			// assertion fails.
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void displaySizesModesAndImmersiveMode() throws Exception
	{
		assertEquals(720, GetDefaultDisplayWidth(m_activity));
		assertEquals(1280, GetDefaultDisplayHeight(m_activity));
		assertEquals(320, GetDefaultDisplayDPI(m_activity));
		assertEquals(60, GetDefaultDisplayRefreshRate(m_activity));
		assertEquals(0, GetDefaultDisplayRotation(m_activity));

		ShadowDisplayManager.setSupportedModes(Display.DEFAULT_DISPLAY, new Display.Mode(1, 720, 1280, 60f), new Display.Mode(2, 1080, 1920, 120f));
		NmgDisplayMode[] modes = GetDefaultDisplaySupportedModes(m_activity);
		assertEquals(2, modes[1].m_id);
		assertEquals(1920, modes[1].m_screenHeight);
		assertEquals(120f, modes[1].m_refreshRate, 0f);
		SetPreferredDisplayModeId(m_activity, 2);
		// The chosen mode id must reach the window's layout attributes.
		assertEquals(2, m_activity.getWindow().getAttributes().preferredDisplayModeId);

		View decor = m_activity.getWindow().getDecorView();
		SetImmersiveStickyIfNeeded(m_activity);
		// Nothing changes while immersive mode has not been enabled.
		assertEquals(0, decor.getSystemUiVisibility());
		// The timer's first tick, posted to the UI thread, applies the flags.
		EnableImmersiveMode(m_activity);
		// Polls for up to 5 s because the timer runs apart from the test thread. Each round idles
		// the main looper so the posted tick can run.
		for (long end = System.currentTimeMillis() + 5000; decor.getSystemUiVisibility() != 0x1706 && System.currentTimeMillis() < end; )
		{
			Thread.sleep(5);
			idle();
		}
		assertEquals(0x1706, decor.getSystemUiVisibility());
		assertTrue((m_activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0);
		// When the bars come back, the listener hides them again at once.
		decor.setSystemUiVisibility(0);
		decor.dispatchSystemUiVisibilityChanged(0);
		assertEquals(0x1706, decor.getSystemUiVisibility());
	}

	@Test
	public void deviceAndAppIdentity()
	{
		Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		assertEquals("a1b2c3", GetDeviceAndroidId(m_activity));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("12:34:56:78:9a:bc");
		shadowOf((WifiManager)m_activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		TelephonyManager phone = (TelephonyManager)m_activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");

		// Without the permissions, the MAC and IMEI come back as zeros and the carrier as
		// "UNKNOWN", not the values set above.
		assertEquals("00:00:00:00:00:00", GetDeviceWiFiMACAddress(m_activity));
		assertEquals("00000000000000", GetDeviceIMEI(m_activity)); // without their permissions
		assertEquals("UNKNOWN", GetCarrierName(m_activity));
		shadowOf(m_activity.getApplication()).grantPermissions("android.permission.ACCESS_WIFI_STATE", "android.permission.READ_PHONE_STATE");
		shadowOf(phone).setNetworkOperatorName("Carrier");
		assertEquals("12:34:56:78:9a:bc", GetDeviceWiFiMACAddress(m_activity));
		assertEquals("356938035643809", GetDeviceIMEI(m_activity));
		assertEquals("Carrier", GetCarrierName(m_activity));

		assertEquals(Build.SERIAL, GetDeviceSerial());
		assertNotEquals("", GetApplicationInstanceId(m_activity));
		// "test-keys" in the build tags is enough for GetIsJailbroken to answer true.
		ShadowBuild.setTags("test-keys");
		assertTrue(GetIsJailbroken());
		assertEquals(System.getProperty("java.vm.name"), GetSystemProperty("java.vm.name"));

		assertEquals("NmgAppStartUp", GetApplicationLabel(m_activity));
		assertEquals("1.0", GetApplicationVersion(m_activity));
		assertEquals(1, GetApplicationVersionCode(m_activity));
		assertEquals("NmgAppStartUp", GetActivityMetadata("android.app.lib_name", m_activity));
		assertEquals(3, GetApplicationMetadata("org.nordemex.NmgSystem.NmgMarketplace.Provider", m_activity));
		assertEquals(android.R.style.Theme_DeviceDefault_Light_Dialog_Alert, GetAlertDialogThemeResId());
	}

	@Test
	public void threadsAndMemory() throws Exception
	{
		int tid = GetCurrentJavaThreadID();
		SetJavaThreadPriority(tid, android.os.Process.THREAD_PRIORITY_BACKGROUND);
		assertEquals(android.os.Process.THREAD_PRIORITY_BACKGROUND, GetJavaThreadPriority(tid));

		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		// 3L << 30 bytes is 3 GiB, which is 3072 MB.
		info.totalMem = 3L << 30;
		shadowOf((ActivityManager)m_activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
		assertEquals(3072, GetDeviceTotalMemoryMegabytes(m_activity));

		assertTrue(GetProcessUsedMemoryMegabytes() > 0);
		// Read through /system/bin/cat; VmallocTotal is capped at the int the engine takes, and the
		// other two may move between the test's reads and the code's.
		long[] before = meminfoVmalloc();
		int[] figures = GetDeviceMemoryInfo(m_activity);
		long[] after = meminfoVmalloc();
		// VmallocTotal in kB can exceed an int, so the expected value is capped the same way.
		assertEquals(Math.min(Integer.MAX_VALUE, before[0]), figures[0]);
		for (int i = 1; i < 3; i++)
		{
			// Allows 1024 kB on either side of the range seen across the two reads.
			assertTrue(figures[i] >= Math.min(before[i], after[i]) - 1024 && figures[i] <= Math.max(before[i], after[i]) + 1024);
		}
	}

	/**
	 * Returns kB figures in the order of keys. A key absent from the file leaves 0.
	 */
	private static long[] meminfoVmalloc() throws Exception
	{
		String[] keys = { "VmallocTotal:", "VmallocUsed:", "VmallocChunk:" };
		long[] out = new long[keys.length];
		for (String line : Files.readAllLines(new File("/proc/meminfo").toPath()))
		{
			for (int i = 0; i < keys.length; i++)
			{
				// The figures carry a "kB" suffix, which is stripped before parsing.
				if (line.startsWith(keys[i])) out[i] = Long.parseLong(line.substring(keys[i].length()).replace("kB", "").trim());
			}
		}
		return out;
	}
}
