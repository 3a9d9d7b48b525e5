package com.talvimex.common;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the simple name of the caller's class. The caller is
 * either an instance or a class.
 */
public final class LogHelper {

    private LogHelper() {
    }

    public static void v(Object caller, String msg) {
        Log.v(tag(caller), msg);
    }

    public static void d(Object caller, String msg) {
        Log.d(tag(caller), msg);
    }

    public static void e(Object caller, String msg) {
        Log.e(tag(caller), msg);
    }

    private static String tag(Object caller) {
        Class<?> c = (caller instanceof Class) ? (Class<?>) caller : caller.getClass();
        return c.getSimpleName();
    }
}
