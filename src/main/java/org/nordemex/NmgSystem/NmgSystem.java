/*
 * Static helpers, registered with native code at class load, that query and adjust the Android
 * device and app: storage paths and free space, file copy and move, immersive full-screen mode,
 * display size and modes, device identifiers, package details, thread priority, memory figures,
 * manifest metadata and a root check. Almost every method catches its own failures, logs through
 * NmgDebug and returns a fixed default such as false, null, 0, -1 or a constant string, so callers
 * must read those values as failure. The one shared mutable state is s_immersiveModeEnabled.
 * EnableImmersiveMode sets it once; after that a one-second timer and a system-UI listener keep
 * reapplying the window flags, and the width and height getters switch to the real screen size.
 * Methods that change the window move themselves to the UI thread when called from another thread.
 */
package org.nordemex.NmgSystem;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.iid.InstanceID;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Timer;

public class NmgSystem
{
// Statics
    public static android.content.res.AssetManager GetAssetManager(final Activity activity)
    {
        return activity.getApplicationContext().getAssets();
    }

    /**
     * Reports whether the app runs under legacy external storage. Below Android Q the &&
     * short-circuits before Environment.isExternalStorageLegacy, which does not exist there, and
     * the answer is false. Any exception is logged and also yields false.
     */
    public static boolean GetIsExternalStorageLegacy()
    {
        boolean result = false;

        try
        {
            final boolean isExternalStorageLegacy = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy();
    
            if(isExternalStorageLegacy)
            {
                result = isExternalStorageLegacy;
            }

            NmgDebug.d(TAG, "Is External Storage the Legacy System? " + Boolean.toString(result));
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "isExternalStorageLegacy failed with exception.", e);
        }

        return result;
    }

    /**
     * True only on Android R or later when the app holds all-files access. Earlier versions
     * short-circuit to false without calling the API, and an exception is logged and gives false.
     */
    public static boolean GetIsExternalStorageManager()
    {
        boolean result = false;

        try
        {
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager();

            NmgDebug.d(TAG, "Are External Storage Manager Permissions Granted? " + Boolean.toString(result));
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "isExternalStorageManager failed with exception.", e);
        }

        return result;
    }

    /**
     * Asks whether the storage volume holding the given path runs in legacy mode. The answer is
     * false below Q, and also false after logging when the path is null or the call throws.
     */
    public static boolean GetIsExternalStoragePathLegacy(final String path)
    {
        boolean result = false;

        try
        {
            result = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Environment.isExternalStorageLegacy(new File(path));
            NmgDebug.d(TAG, "Is The Path at: '" + path + "' using the External Storage Legacy System? " + Boolean.toString(result));
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "GetIsExternalStoragePathLegacy failed with exception.", e);
        }

        return result;
    }

    /**
     * Returns File.exists for the path. A null path makes the File constructor throw; that is
     * caught and reported as false.
     */
    public static boolean PathExists(final String path)
    {
        boolean result = false;

        try
        {
            final File fileObj = new File(path);
            result = fileObj.exists();
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "PathExists failed with exception.", e);
        }

        return result;
    }

    /**
     * Copies or moves curPath to newPath and returns true on success. It refuses, returning false
     * without throwing, when the source is missing or anything already sits at the destination. A
     * copy keeps file attributes. Any exception, such as a missing parent directory of newPath, is
     * logged and gives false.
     */
    public static boolean CopyMoveFile(final String curPath, final String newPath, final boolean move)
    {
        boolean result = false;

        try
        {
            final File curFile = new File(curPath);

            if(!curFile.exists())
            {
                NmgDebug.d(TAG, "CopyMoveFile: The Cur Path at: '" + curPath + "' does not exist!");
                return false;
            }

            final File newFile = new File(newPath);

            if(newFile.exists())
            {
                NmgDebug.d(TAG, "CopyMoveFile: There is already a file located at New Path at: '" + newPath + "' !");
                return false;
            }

            final Path curPathObj = Paths.get(curPath);
            final Path newPathObj = Paths.get(newPath);

            // The move flag selects Files.move, otherwise Files.copy; both return the target path
            // on success, and any non-null path counts as success.
            final Path res = move ? Files.move(curPathObj, newPathObj, StandardCopyOption.REPLACE_EXISTING) : Files.copy(curPathObj, newPathObj, StandardCopyOption.COPY_ATTRIBUTES);
            if(res != null)
            {
                result = true;
            }
    
            NmgDebug.d(TAG, "CopyMoveFile: Did File: '" + curPath + "' get successfully renamed to: '" + newPath + "' ? Result: " + Boolean.toString(result));
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "CopyMoveFile failed with exception.", e);
        }

        return result;
    }

    /**
     * Absolute path of the app's private internal files directory, or null when it is unavailable
     * or the call throws.
     */
    public static String GetFilesDir(final Context context)
    {
        String result = null;

        try
        {
            final File filesDir = context.getFilesDir();

            if (filesDir != null)
            {
                result = filesDir.getAbsolutePath();
            }
            else
            {
                NmgDebug.w(TAG, "No internal files directory available.");
            }
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "GetFilesDir failed with exception.", e);
        }

        return result;
    }

    /**
     * Passing null to getExternalFilesDir selects the root of the app-specific external directory
     * rather than a typed subfolder. When shared storage is not mounted it returns null, which is
     * logged and passed back as null.
     */
    public static String GetExternalFilesDir(final Context context)
    {
        String result = null;

        try
        {
            final File extFilesDir = context.getExternalFilesDir(null);

            if (extFilesDir != null)
            {
                result = extFilesDir.getAbsolutePath();
            }
            else
            {
                NmgDebug.w(TAG, "No external files directory available.");
            }
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "GetExternalFilesDir failed with exception.", e);
        }

        return result;
    }

    /**
     * Absolute path of the primary shared external storage root, or null when it is unavailable or
     * the call throws.
     */
    public static String GetExternalStorageDirectory(final Context context)
    {
        String result = null;

        try
        {
            final File extDir = Environment.getExternalStorageDirectory();

            if (extDir != null)
            {
                result = extDir.getAbsolutePath();
            }
            else
            {
                NmgDebug.w(TAG, "No external storage directory available.");
            }
        }
        catch(Exception e)
        {
            NmgDebug.e(TAG, "GetExternalStorageDirectory failed with exception.", e);
        }

        return result;
    }

    /**
     * Creates path and any missing parents, then on Gingerbread and later marks it readable and
     * writable, and returns whether something now exists at path. Creation failures are only
     * logged at verbose level; the final exists check is what reports them to the caller.
     */
    public static boolean CreateDirectoryPath(final String path)
    {
        try
        {
            // Try creating `path` and check it has been created.
            final File targetDirectory = new File(path);

            if (!targetDirectory.exists())
            {
                targetDirectory.mkdirs();

                if (!targetDirectory.exists())
                {
                    NmgDebug.v(TAG, "Failed to create: " + path + " (path does not exist)");
                }
                else if (!targetDirectory.isDirectory())
                {
                    NmgDebug.v(TAG, "Failed to create: " + path + " (path is not a directory)");
                }
            }

            // The single-argument setReadable and setWritable apply to the owner only. They are
            // fetched by reflection, and a failure there is logged without changing the result.
            if (targetDirectory.exists() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
            {
                try
                {
                    final Method setRead = File.class.getMethod("setReadable", boolean.class);
                    final Method setWrite = File.class.getMethod("setWritable", boolean.class);

                    setRead.invoke(targetDirectory, true);
                    setWrite.invoke(targetDirectory, true);
                }
                catch(Exception e)
                {
                    NmgDebug.w(TAG, "Exception whilst setting directory read/write modes: " + path, e);
                    // Fall through
                }
            }

            return targetDirectory.exists();
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Exception whilst creating directory: " + path, e);
        }

        return false;
    }

    /**
     * Free bytes the app can use on the filesystem that holds path. Returns -1 if StatFs throws,
     * for example on a path that does not exist.
     */
    public static long GetAvailableBytesAt(final String path)
    {
        long result = -1;

        try
        {
            final StatFs statFs = new StatFs(path);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            {
                result = statFs.getAvailableBytes();
            }
            else
            {
                // Older APIs return the block count as an int, which is widened here to long.
                long bytesAvailable = statFs.getAvailableBlocks();

                // Masking with 0xFFFFFFFFL reads a negative int count as unsigned, so -2 becomes
                // 4294967294. The count is then multiplied by the block size; for example 1000
                // blocks of 4096 bytes give 4096000.
                if (bytesAvailable < 0)
                {
                    bytesAvailable = bytesAvailable & 0xFFFFFFFFL;
                }

                bytesAvailable *= statFs.getBlockSize();
                result = bytesAvailable;
            }
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Exception while getting available size.", e);
        }

        return result;
    }

    /**
     * Reapplies the immersive system-UI flags to the activity window once EnableImmersiveMode has
     * set s_immersiveModeEnabled; before that it does nothing. It is called from the timer thread,
     * the visibility listener and EnableImmersiveMode, so when it is not on the UI thread it
     * re-posts itself there, since window and view changes belong on that thread.
     */
    public static void SetImmersiveStickyIfNeeded(final Activity inActivity)
    {
        if (!s_immersiveModeEnabled)
        {            
            return;
        }

        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            inActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    SetImmersiveStickyIfNeeded(inActivity);
                }
            });
            return;
        }

        try
        {
            final android.view.Window window = inActivity.getWindow();
            final android.view.View decorView = window.getDecorView();
            final int sysUiVis = decorView.getSystemUiVisibility();

            // Work is done only when the current visibility differs from the target value, so the
            // repeated timer calls leave an already configured window untouched.
            if (sysUiVis != 0x1706)
            {
                final android.view.WindowManager.LayoutParams winParams = window.getAttributes();

                // Translucent navigation is added to the window flags only when missing, so
                // setAttributes is not called again on every pass.
                if ((winParams.flags & android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) == 0)
                {
                    winParams.flags = winParams.flags | android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;
                    window.setAttributes(winParams);
                }

                decorView.setSystemUiVisibility(0x1706);
            }
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed trying configure immersive window modes.", e);
        }
    }

    /**
     * Turns on immersive mode and keeps it on. It sets the shared flag, starts a timer that
     * reapplies the flags immediately and then every 1000 ms, and installs a system-UI visibility
     * listener that reapplies them on each visibility change. Below KitKat it returns without
     * setting the flag, so SetImmersiveStickyIfNeeded stays a no-op and the display getters keep
     * using getSize.
     */
    public static void EnableImmersiveMode(final Activity inActivity)
    {
        NmgDebug.v(TAG, "Enabling immersive mode");

        try
        {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                return;
            }
            // A repeat call does not start a second timer or listener; it only reapplies the
            // flags.
            if (s_immersiveModeEnabled)
            {
                SetImmersiveStickyIfNeeded(inActivity);
                return;
            }
            // The flag is set before the timer and listener exist, so their first callbacks
            // already pass the enabled check in SetImmersiveStickyIfNeeded.
            s_immersiveModeEnabled = true;

            // Reapply the immersive-mode setting every second
            final Timer timer = new java.util.Timer();
            // A java.util.Timer runs its task on its own background thread, not the UI thread.
            timer.schedule
               (new java.util.TimerTask(){
                @Override
                public void run (){
                    SetImmersiveStickyIfNeeded(inActivity);
                    }
                },0,1000);

            // The listener is attached to the decor view on the UI thread, while this method may
            // be running on another thread.
            inActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    final android.view.View decorView = inActivity.getWindow().getDecorView();

                    decorView.setOnSystemUiVisibilityChangeListener(
                            new View.OnSystemUiVisibilityChangeListener()
                            {
                                @Override
                                public void onSystemUiVisibilityChange(int visibility)
                                {
                                    SetImmersiveStickyIfNeeded(inActivity);
                                }
                            }
                    );
                }
            });
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed trying to toggle immersive mode.", e);
        }
    }

    /**
     * Plain value holder for one display mode, filled either from Display.Mode or from the
     * fallback in GetDefaultDisplaySupportedModes. Width and height are physical pixels when they
     * come from Display.Mode.
     */
    public static class NmgDisplayMode
    {
        public int m_id;
        public int m_screenWidth;
        public int m_screenHeight;
        public float m_refreshRate;
    }

    /**
     * Lists the modes of the default display. On Android M and later each Display.Mode is copied
     * into an NmgDisplayMode, keeping its order and id. Below M, or if anything throws while
     * copying, any partial array is discarded and replaced by a single mode. That mode has id 0,
     * the current size from the width and height getters, and the display's refresh rate, so the
     * result is not null.
     */
    public static NmgDisplayMode[] GetDefaultDisplaySupportedModes(final Activity activity)
    {
        final Display disp = activity.getWindowManager().getDefaultDisplay();
        
        NmgDisplayMode[] modeArray = null;

        boolean success = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                final Display.Mode[] displayModeArray = disp.getSupportedModes();

                modeArray = new NmgDisplayMode[displayModeArray.length];

                for (int modeId = 0; modeId < displayModeArray.length; ++modeId)
                {
                    NmgDebug.v(TAG, "Display Mode " + modeId
                        + " id: " + displayModeArray[modeId].getModeId()
                        + " " + displayModeArray[modeId].getPhysicalWidth()
                        + "x" + displayModeArray[modeId].getPhysicalHeight()
                        + " refreshrate: " + displayModeArray[modeId].getRefreshRate());

                    NmgDebug.v(TAG, displayModeArray[modeId].toString());

                    modeArray[modeId] = new NmgDisplayMode();
                    modeArray[modeId].m_id = displayModeArray[modeId].getModeId();
                    modeArray[modeId].m_screenWidth = displayModeArray[modeId].getPhysicalWidth();
                    modeArray[modeId].m_screenHeight = displayModeArray[modeId].getPhysicalHeight();
                    modeArray[modeId].m_refreshRate = displayModeArray[modeId].getRefreshRate();
                }

                success = true;
            }
            catch (Throwable t)
            {
                NmgDebug.e(TAG, "Error when retrieving modes", t);
            }
        }

        if (!success)
        {
            modeArray = new NmgDisplayMode[1];

            modeArray[0] = new NmgDisplayMode();
            modeArray[0].m_id = 0;
            // The fallback size depends on s_immersiveModeEnabled, so it reports the real screen
            // size only once immersive mode is on.
            modeArray[0].m_screenWidth = GetDefaultDisplayWidth(activity);
            modeArray[0].m_screenHeight  = GetDefaultDisplayHeight(activity);
            modeArray[0].m_refreshRate = disp.getRefreshRate();
        }

        return modeArray;
    }

    /**
     * Asks the window to use the display mode with the given id, as returned in m_id by
     * GetDefaultDisplaySupportedModes. Window attributes are changed on the UI thread, so callers
     * on other threads re-post the call there. Below Android M it does nothing, and failures are
     * logged as warnings.
     */
    public static void SetPreferredDisplayModeId(Activity activity, final int modeId)
    {
        if (Looper.getMainLooper().getThread() != Thread.currentThread())
        {
            activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    SetPreferredDisplayModeId(activity, modeId);
                }
            });
            return;
        }

        final Display disp = activity.getWindowManager().getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            try
            {
                // The mode ids before and after are logged only for diagnosis; the preference set
                // through the layout params is not verified.
                NmgDebug.v(TAG, "Previous display mode id: " + disp.getMode().getModeId());

                final WindowManager.LayoutParams layoutParams = activity.getWindow().getAttributes();
                layoutParams.preferredDisplayModeId = modeId;
                activity.getWindow().setAttributes(layoutParams);

                NmgDebug.v(TAG, "New display mode id: " + disp.getMode().getModeId());
            }
            catch (Throwable t)
            {
                NmgDebug.w(TAG, "Unable to set preferred display mode id", t);
            }
        }
    }

    /**
     * Width in pixels of the default display. With immersive mode on it uses getRealSize, which
     * includes areas covered by system bars; otherwise it uses getSize, which leaves them out.
     * Both are looked up by reflection, and any exception falls back to
     * DisplayMetrics.widthPixels.
     */
    public static int GetDefaultDisplayWidth(final Activity activity)
    {
        int val = 0;
        final Display disp = activity.getWindowManager().getDefaultDisplay();

        try
        {
            final Point point = new Point();
            final String methodName = s_immersiveModeEnabled ? "getRealSize" : "getSize";
            final Method widthMethod = Display.class.getMethod(methodName, Point.class);
            widthMethod.invoke(disp, point);
            val = point.x;
        }
        catch (Exception e)
        {
            final DisplayMetrics disp_metric = new DisplayMetrics();
            disp.getMetrics(disp_metric);
            val = disp_metric.widthPixels;
        }

        return val;
    }

    /**
     * Same lookup as GetDefaultDisplayWidth, reading the y coordinate or heightPixels instead;
     * keep the two methods in step when changing either.
     */
    public static int GetDefaultDisplayHeight(final Activity activity)
    {
        int val = 0;
        final Display disp = activity.getWindowManager().getDefaultDisplay();

        try
        {
            final Point point = new Point();
            final String methodName = s_immersiveModeEnabled ? "getRealSize" : "getSize";
            final Method heightMethod = Display.class.getMethod(methodName, Point.class);
            heightMethod.invoke(disp, point);
            val = point.y;
        }
        catch (Exception e)
        {
            final DisplayMetrics disp_metric = new DisplayMetrics();
            disp.getMetrics(disp_metric);
            val = disp_metric.heightPixels;
        }

        return val;
    }

    /**
     * The float rate is truncated, not rounded: 59.94 Hz gives 59 and 60.0 gives 60.
     */
    public static int GetDefaultDisplayRefreshRate(final Activity activity)
    {
        final Display disp = activity.getWindowManager().getDefaultDisplay();
        return (int)disp.getRefreshRate();
    }

    /**
     * Returns the Surface rotation constant (0 to 3 for 0, 90, 180 and 270 degrees) rather than
     * degrees.
     */
    public static int GetDefaultDisplayRotation(final Activity activity)
    {
        final Display disp = activity.getWindowManager().getDefaultDisplay();
        return disp.getRotation();
    }

    /**
     * Screen density in dots per inch, taken from DisplayMetrics.densityDpi. If the reflective
     * getMetrics call throws, the catch block calls getMetrics directly and reads the same field.
     */
    public static int GetDefaultDisplayDPI(final Activity activity)
    {
        int val = 0;
        final Display disp = activity.getWindowManager().getDefaultDisplay();

        try
        {
            final DisplayMetrics dmetrics = new DisplayMetrics();
            final Method dpiMethod = Display.class.getMethod("getMetrics");
            dpiMethod.invoke(disp, dmetrics);
            val = dmetrics.densityDpi;
        }
        catch(Exception e)
        {
           final DisplayMetrics dmetrics = new DisplayMetrics();
           disp.getMetrics(dmetrics);
           val = dmetrics.densityDpi;
        }

        return val;
    }
    
    /**
     * Returns the Wi-Fi MAC address reported by WifiManager, but only when
     * NmgPermissions.QueryPermission confirms ACCESS_WIFI_STATE. A missing permission, service,
     * connection info or address all end at the same logged warning and a fixed default string, so
     * callers never receive null.
     */
    public static String GetDeviceWiFiMACAddress(final Context context)
    {
        if (NmgPermissions.QueryPermission(context, "android.permission.ACCESS_WIFI_STATE"))
        {
            final WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

            if (wifiMgr != null)
            {
                final WifiInfo info = wifiMgr.getConnectionInfo();

                if (info != null)
                {
                    final String result = info.getMacAddress();

                    if (result != null)
                    {
                        return new String(result);
                    }
                }
            }
        }

        NmgDebug.w(TAG, "GetDeviceWiFiMACAddress failed. No WiFi capability, or missing ACCESS_WIFI_STATE permission.");
        return new String("00:00:00:00:00:00");
    }

    /**
     * Returns TelephonyManager.getDeviceId when READ_PHONE_STATE is granted. A missing permission
     * or any null along the way leads to a logged warning and a fixed default string instead of
     * null.
     */
    public static String GetDeviceIMEI(final Context context)
    {
        if (NmgPermissions.QueryPermission(context, "android.permission.READ_PHONE_STATE"))
        {
            final TelephonyManager phoneMgr = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (phoneMgr != null)
            {
                final String result = phoneMgr.getDeviceId();

                if (result != null)
                {
                    return new String(result);
                }
            }
        }

        NmgDebug.w(TAG, "GetDeviceIMEI failed. No telephony capability, or missing READ_PHONE_STATE permission.");
        return new String("00000000000000");
    }

    /**
     * Reads the Settings.Secure ANDROID_ID value for this device and returns it as is, with no
     * fallback value.
     */
    public static String GetDeviceAndroidId(final Context context)
    {
        return Settings.Secure.getString(context.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Reads Build.SERIAL by reflection from Gingerbread on. Below that, or if the lookup throws,
     * it returns an empty string.
     */
    public static String GetDeviceSerial()
    {
        final String serialField = "SERIAL";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
        {
            try
            {
                final Field field = Build.class.getField(serialField);
                // SERIAL is a static field, so get is passed null instead of an instance.
                return (String)field.get(null);
            }
            catch (Exception e)
            {
                NmgDebug.w(TAG, "GetDeviceSerial failed. Could not access reflective lookup of Build." + serialField + ".", e);
            }
        }
        else
        {
            NmgDebug.w(TAG, "GetDeviceSerial failed. Not supported on pre-Gingerbread devices.");
        }

        return "";
    }

    /**
     * Network operator name from TelephonyManager, or the string UNKNOWN in three cases: the
     * service is missing, the name is null or empty, or the query throws SecurityException. Other
     * exceptions are not caught here.
     */
    public static String GetCarrierName(final Context context)
    {
        String carrierName = null;
        final TelephonyManager phoneMgr = (TelephonyManager)context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

        if (phoneMgr != null)
        {
            // NOTE: Queries to getNetworkOperatorName() will throw a SecurityException if the application lacks given permissions.
            try
            {
                carrierName = phoneMgr.getNetworkOperatorName();
            }
            catch (SecurityException e)
            {
                NmgDebug.e(TAG, "getNetworkOperatorName failed. Application requires READ_PHONE_STATE permission.");
            }
        }

        if (carrierName != null && !carrierName.isEmpty())
        {
            return carrierName;
        }
        else
        {
            NmgDebug.w(TAG, "GetCarrierName failed. No telephony capability or no connection to cellular network.");
            return new String("UNKNOWN");
        }
    }

    /**
     * User-visible label of this app from the package manager, or android_app when the label is
     * null or the package cannot be found.
     */
    public static String GetApplicationLabel(final Context context)
    {
        try
        {
            final PackageManager packageManager = context.getPackageManager();
            final CharSequence lbl = packageManager.getApplicationLabel(packageManager.getApplicationInfo(GetApplicationPackage(context), 0));

            if (lbl != null)
            {
                return lbl.toString();
            }
            else
            {
                NmgDebug.w(TAG, "Application label is unset or invalid for: " + GetApplicationPackage(context));
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NmgDebug.e(TAG, "Failed to locate application label for: " + GetApplicationPackage(context), e);
            // Fall through to default below
        }

        return "android_app";
    }

    /**
     * Package name of the app, taken from the application context; the package lookups in this
     * class pass it to the package manager.
     */
    public static String GetApplicationPackage(final Context context)
    {
        return context.getApplicationContext().getPackageName();
    }

    /**
     * versionName of this package. The 0.0 default is returned only when the package lookup
     * throws, and a versionName the manifest leaves unset comes back as null.
     */
    public static String GetApplicationVersion(final Context context)
    {
        String result = "0.0";

        try
        {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(GetApplicationPackage(context), 0);
            result = pInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NmgDebug.e(TAG, "Couldn't find package info for: " + GetApplicationPackage(context), e);
        }

        return result;
    }

    /**
     * versionCode of this package, or 0 when the package lookup throws.
     */
    public static int GetApplicationVersionCode(final Context context)
    {
        int result = 0;

        try
        {
            final PackageInfo pInfo = context.getPackageManager().getPackageInfo(GetApplicationPackage(context), 0);
            result = pInfo.versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NmgDebug.e(TAG, "Couldn't find package info for: " + GetApplicationPackage(context), e);
        }

        return result;
    }

    /**
     * Path to the APK as given by ApplicationInfo.publicSourceDir, or null when the package lookup
     * fails.
     */
    public static String GetApkPath(final Context context)
    {
        String result = null;

        try
        {
            final ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(GetApplicationPackage(context), 0);
            result = appInfo.publicSourceDir;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NmgDebug.e(TAG, "Couldn't find package info for: " + GetApplicationPackage(context), e);
        }

        return result;
    }

    /**
     * Linux thread id of the calling thread, not the Java Thread.getId value; this is the kind of
     * id the two priority methods below take.
     */
    public static int GetCurrentJavaThreadID()
    {
        return android.os.Process.myTid();
    }

    /**
     * Reads the Linux scheduling priority of the given thread id, logging and returning -1 when
     * the id is rejected with IllegalArgumentException.
     */
    public static int GetJavaThreadPriority(final int threadId)
    {
        int result = -1;

        try
        {
            result = android.os.Process.getThreadPriority(threadId);
        }
        catch (IllegalArgumentException e)
        {
            NmgDebug.e(TAG, "Couldn't get thread priority for id: " + threadId, e);
        }

        return result;
    }

    /**
     * Sets the priority of the given thread id; an id that does not exist raises
     * IllegalArgumentException, which is logged and ignored. A SecurityException is not caught
     * here.
     */
    public static void SetJavaThreadPriority(final int threadId, final int priority)
    {
        try
        {
            android.os.Process.setThreadPriority(threadId, priority);
        }
        catch (IllegalArgumentException e)
        {
            NmgDebug.e(TAG, "Couldn't set thread priority for id: " + threadId, e);
        }
    }

    /**
     * System.gc only requests a collection; the runtime may delay or skip it.
     */
    public static void ForceGarbageCollector()
    {
        NmgDebug.i(TAG, "Forcing garbage collection.");
        System.gc();
    }

    /**
     * Device RAM in megabytes, where a megabyte is 1048576 bytes. From Jelly Bean on it reads
     * MemoryInfo.totalMem by reflection, and if that throws it uses availMem. If the
     * ActivityManager is missing or anything else throws, it returns the Java heap limit from
     * GetJavaMaxHeapMegabytes.
     */
    public static long GetDeviceTotalMemoryMegabytes(final Activity activity)
    {
        try
        {
            final ActivityManager actMgr = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);

            if (actMgr != null)
            {
                final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                actMgr.getMemoryInfo(memInfo);

                try
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    {
                        // API 16 exposes RAM total through reflection - prefer this if available.
                        final Field field = memInfo.getClass().getField("totalMem");
                        // Integer division truncates: 2000000000 bytes give 1907 rather than
                        // 1907.35.
                        return field.getLong(memInfo)/(1024*1024);
                    }
                }
                catch (Exception e)
                {
                    NmgDebug.e(TAG, "Failed to reflective check of totalMem.", e);
                    // fall through
                }

                return memInfo.availMem/(1024*1024); // actually returns free RAM, not total
            }
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed to evaluate device total memory.", e);
        }

        return GetJavaMaxHeapMegabytes();
    }

    /**
     * Proportional set size of this process in megabytes, summed over Dalvik, native and other
     * memory as Debug.getMemoryInfo reports them in kilobytes. A total of zero is treated as a
     * failed query: throwing reaches the catch, which logs and returns 0. For example 153600 kB
     * gives 150.
     */
    public static int GetProcessUsedMemoryMegabytes()
    {
        try
        {
            final Debug.MemoryInfo memInfo = new Debug.MemoryInfo();
            Debug.getMemoryInfo(memInfo);

            final int totalKbytes = memInfo.dalvikPss + memInfo.nativePss + memInfo.otherPss;

            if (totalKbytes == 0)
            {
                throw new java.lang.IllegalStateException();
            }

            // MB = KB/1024, truncated
            return totalKbytes/1024;
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "Failed to evaluate process memory usage.", e);
        }
        return 0;
    }

    /**
     * Maximum heap the Java runtime will try to use, in truncated megabytes;
     * GetDeviceTotalMemoryMegabytes falls back to it last.
     */
    public static long GetJavaMaxHeapMegabytes()
    {
        return Runtime.getRuntime().maxMemory()/(1024*1024);
    }

    /**
     * Returns three kilobyte figures parsed from /proc/meminfo, in the order of the match array:
     * VmallocTotal, VmallocUsed and VmallocChunk. An entry that is not found keeps 0, an
     * IOException from running cat is logged and leaves whatever was parsed so far, and a missing
     * ActivityManager skips the query entirely.
     */
    public static int[] GetDeviceMemoryInfo(final Activity activity)
    {
        // /proc/meminfo entries we care about.
        final String match[] =
        {
            "VmallocTotal:",
            "VmallocUsed:",
            "VmallocChunk:",
        };

        // This is what we'll return.
        final int[] result = new int[match.length];

        final ActivityManager actMgr = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);

        if (actMgr != null)
        {
            final ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
            actMgr.getMemoryInfo(memInfo);

            try
            {
                // Run 'cat /proc/meminfo' in a sub-process.
                final String[] cmd = { "/system/bin/cat", "/proc/meminfo" };
                final ProcessBuilder pb = new ProcessBuilder(cmd);
                final Process proc = pb.start();
                final BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));

                // Match lines (in the output from above) with the
                // list of fields we're interested in, and store
                // the numeric value on the line. Lines look like this:
                //
                // VmallocTotal:   34359738367 kB
                // VmallocUsed:           53352 kB
                // VmallocChunk:   34359684091 kB
                while (true)
                {
                    final String line = reader.readLine();
                    if (line == null)
                    {
                        break;
                    }
                    for (int i = 0; i < match.length; i++)
                    {
                        // Each line is tested against every name; a match overwrites result[i], so
                        // a name that appears twice keeps the later value.
                        final int start = line.lastIndexOf(match[i]);
                        if (start != -1)
                        {
                            // The number lies between the end of the name and the kB unit, and
                            // trim removes the padding spaces, so the line VmallocUsed: 53352 kB
                            // yields 53352.
                            final int end = line.indexOf(" kB");
                            // Figures above 2147483647 (VmallocTotal on 64-bit kernels) are capped
                            // at Integer.MAX_VALUE, as the engine takes an int.
                            result[i] = (int) Math.min(Integer.MAX_VALUE, Long.parseLong(line.substring(start + match[i].length(), end).trim()));
                        }
                    }
                }
                reader.close();
                proc.destroy();
            }
            catch (IOException e)
            {
                NmgDebug.e(TAG, "Failed querying memory info", e);
            }
        }

        return result;
    }

    /**
     * Looks up key in the manifest meta-data of the activity passed as context. The context must
     * be an Activity, since it is cast to get the component name. Returns null when the activity
     * has no meta-data block, the key is absent, or the activity is not found.
     */
    public static Object GetActivityMetadata(final String key, final Context context)
    {
        try
        {
            final ActivityInfo activityInfo =
            context.getPackageManager().getActivityInfo
            (
                    ((Activity)context).getComponentName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES
                );

            // will be null if metadata doesn't exist
            return activityInfo.metaData != null ? activityInfo.metaData.get(key) : null;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            NmgDebug.e(TAG, "Could not find requested activity.", e);
            return null;
        }
    }

    /**
     * Looks up key in the application's manifest meta-data and returns the raw Bundle value, whose
     * type follows the manifest entry. Returns null when there is no meta-data, no such key, or
     * the package is not found.
     */
    public static Object GetApplicationMetadata(final String key, final Context context)
    {
        try
        {
            final ApplicationInfo appInfo =
            context.getPackageManager().getApplicationInfo
            (
                    context.getPackageName(),
                    PackageManager.GET_META_DATA
                );

            // will be null if metadata doesn't exist
            return appInfo.metaData != null ? appInfo.metaData.get(key) : null;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            NmgDebug.e(TAG, "Could not find requested application.", e);
            return null;
        }
    }

    /**
     * Resource id of a light alert-dialog theme for this API level, read from static constants by
     * reflection. From Lollipop MR1 it is the device-default light alert style, and from Ice Cream
     * Sandwich the AlertDialog light theme constant. Below that, or if the lookup throws, it is 0,
     * which is not a valid resource id.
     */
    public static int GetAlertDialogThemeResId()
    {
        int outResId = 0;

        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            {
                final Class<?> resIdClass = android.R.style.class;
                final Field f = resIdClass.getField("Theme_DeviceDefault_Light_Dialog_Alert");

                outResId = f.getInt(null);
            }
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            {
                // API 14 exposes constant
                final Field field = AlertDialog.class.getField("THEME_DEVICE_DEFAULT_LIGHT");
                outResId = field.getInt(null);
            }
        }
        catch (Exception e)
        {
            NmgDebug.e(TAG, "No theme constant available for alert dialogs because API Level < 14.", e);
        }

        return outResId;
    }

    /**
     * Instance ID from Google Play services InstanceID, or an empty string on failure. Catching
     * Throwable also covers errors such as a missing Play services class, not just exceptions.
     */
    public static String GetApplicationInstanceId(final Context context)
    {
        try
        {
            return InstanceID.getInstance(context).getId();
        }
        catch(Throwable t)
        {
            NmgDebug.e(TAG, "Error retrieving Instance ID", t);
            return "";
        }
    }
    
    /**
     * Delegates to NmgCheckRoot.IsDeviceRooted, whose answer comes from file and build-tag checks.
     */
    public static boolean GetIsJailbroken()
    {
        return NmgCheckRoot.IsDeviceRooted();
    }

    /**
     * Reads a Java runtime system property through System.getProperty, not an Android build
     * property; returns null when the key is unset.
     */
    public static String GetSystemProperty(final String key)
    {
        return System.getProperty(key);
    }
    
    
    /**
     * Shared switch, set once by EnableImmersiveMode, that gates SetImmersiveStickyIfNeeded and
     * makes the width and height getters use getRealSize.
     */
    public static boolean s_immersiveModeEnabled;

    /**
     * Root detection: IsDeviceRooted combines four checks, each of which logs its own result at
     * verbose level.
     */
    private static class NmgCheckRoot
    {
        private static String TAG = "NmgCheckRoot";
        
        public static boolean IsDeviceRooted()
        {
            // The || short-circuits left to right, so once a check returns true the later ones,
            // including the which subprocess, do not run.
            return CheckTestKeys() || CheckSuperuserApk() || CheckSuExistenceAtKnownPaths() || CheckSuExistenceWithWhich();
        }

        // Testkeys is a hint that the OS build
        // is intended for development/testing rather than production/release
        private static boolean CheckTestKeys()
        {
            boolean result = false;
            // Build.TAGS holds the comma-separated tags of the OS build; test-keys anywhere in it
            // counts as a hit.
            String tags = Build.TAGS;
            if (tags != null && tags.contains("test-keys"))
            {
                result = true;
            }
            NmgDebug.v(TAG, "hasTestKeys: " + result);
            return result;
        }

        // A widely used method of root management
        // is the Superuser.apk
        private static boolean CheckSuperuserApk()
        {
            boolean result = false;
            try
            {
                // Only this fixed path is checked; an exception from the file check is swallowed
                // and leaves false.
                File file = new File("/system/app/Superuser.apk");
                result = file.exists();
            }
            catch(Exception e) {}
            
            NmgDebug.v(TAG, "hasSuperuserApk: " + result);
            return result;
        }
        
        // su binary existence in known paths required for root access
        private static boolean CheckSuExistenceAtKnownPaths()
        {
            boolean result = false;
            // Each directory is joined with /su, so entries need no trailing slash; the loop stops
            // at the first hit.
            String paths[] =
            {
                "/sbin",
                "/system/bin",
                "/system/xbin",
                "/data/local/xbin",
                "/vendor/bin",
                "/data/local/bin",
                "/system/sd/xbin",
                "/system/bin/failsafe",
                "/data/local"
            };
            
            for(String path : paths)
            {
                try
                {
                    File file = new File(path + "/su");
                    if(file.exists())
                    {
                        result = true;
                        break;
                    }
                }
                catch(Exception e) {}
            }
            
            NmgDebug.v(TAG, "hasSuAtKnownPaths: " + result);
            return result;
        }
        
        // Many methods for detecting root are based on the presence
        // or absence of the su program. We can check that using
        // the which command
        private static boolean CheckSuExistenceWithWhich()
        {
            // A non-null, non-empty list means which printed at least one line, and that is taken
            // as finding su. Null, from a missing which binary or a failed exec, counts as false.
            boolean result = false;
            
            ArrayList<String> rootState = ExecuteWhichCommand();
            
            if(rootState != null && !rootState.isEmpty())
            {
                result = true;
            }

            NmgDebug.v(TAG, "hasWhichFoundSu: " + result);
            return result;
        }

        /**
         * Runs /system/xbin/which su and collects each line of its standard output. Returns null
         * when that binary is absent or the process cannot be started; otherwise it returns the
         * list, which is empty when which printed nothing. Read errors are logged, and the lines
         * read before the error are kept.
         */
        private static ArrayList<String> ExecuteWhichCommand()
        {
            ArrayList<String> state = new ArrayList<>();
            
            String[ ] cmds = { "/system/xbin/which", "su" };
            Process process;
            
            try
            {
                File file = new File(cmds[0]);
                if(!file.exists())
                {
                    NmgDebug.v(TAG, cmds[0] + " command not found");
                    return null;
                }
                // Runtime.exec with an array passes su straight to which as an argument, with no
                // shell in between.
                process = Runtime.getRuntime().exec(cmds);
            }
            catch(Exception e)
            {
                return null;
            }
            
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            try
            {
                String line;
                while((line = reader.readLine()) != null)
                {
                    state.add(line);
                }
            }
            catch(Exception e)
            {
                NmgDebug.e(TAG, "Exception in reading ExecuteWhichCommand result", e);
            }
            
            if (process != null)
            {
                try
                {
                    // The process is destroyed once its output has reached end of stream or the
                    // read has failed.
                    process.destroy();
                }
                catch (Exception e)
                {
                    NmgDebug.e(TAG, "Exception in destroying process", e);
                }
            }
            
            return state;
        }
    }
// JNI Hooks
    private static native void onNativeInit(Class<?> clazz);

    /**
     * Runs once at class initialization: it registers the class with native code through
     * onNativeInit, then clears the immersive flag. TAG is a compile-time constant, so its uses
     * are inlined and available even while this block runs.
     */
    static
    {
        onNativeInit(NmgSystem.class);
        s_immersiveModeEnabled = false;
    }

    /**
     * Log tag the outer class passes to NmgDebug; NmgCheckRoot uses its own.
     */
    private static final String TAG = "NmgSystem";
}
