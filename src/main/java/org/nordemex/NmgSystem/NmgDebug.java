/*
 * Wraps android.util.Log so that a message is written only when native code reports its level as
 * enabled. Every d, e, i, w and v overload checks isLoggable first. It returns 0 without logging
 * when the level is off, and otherwise returns the value of the matching Log call. The tag is
 * passed to Log but plays no part in the level check.
 */
package org.nordemex.NmgSystem;

import android.util.Log;

public class NmgDebug {
    public static int d(String tag, String msg) {
        if (isLoggable(tag, Log.DEBUG)) {
            return Log.d(tag, msg);
        }
        return 0;
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.DEBUG)) {
            return Log.d(tag, msg, tr);
        }
        return 0;
    }

    public static int e(String tag, String msg) {
        if (isLoggable(tag, Log.ERROR)) {
            return Log.e(tag, msg);
        }
        return 0;
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.ERROR)) {
            return Log.e(tag, msg, tr);
        }
        return 0;
    }

    public static int i(String tag, String msg) {
        if (isLoggable(tag, Log.INFO)) {
            return Log.i(tag, msg);
        }
        return 0;
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.INFO)) {
            return Log.i(tag, msg, tr);
        }
        return 0;
    }

    public static int w(String tag, String msg) {
        if (isLoggable(tag, Log.WARN)) {
            return Log.w(tag, msg);
        }
        return 0;
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.WARN)) {
            return Log.w(tag, msg, tr);
        }
        return 0;
    }

    public static int v(String tag, String msg) {
        if (isLoggable(tag, Log.VERBOSE)) {
            return Log.v(tag, msg);
        }
        return 0;
    }

    public static int v(String tag, String msg, Throwable tr) {
        if (isLoggable(tag, Log.VERBOSE)) {
            return Log.v(tag, msg, tr);
        }
        return 0;
    }

    public static native boolean isLoggableNative(int level);

    /**
     * If the native method is not linked, for example before the native library is loaded,
     * UnsatisfiedLinkError is caught and every level counts as enabled, so logging still works
     * early.
     */
    public static boolean isLoggable(String tag, int level) {
        try {
            return isLoggableNative(level);
        } catch (UnsatisfiedLinkError e) {
            return true;
        }
    }
}
