/*
 * Wraps android.util.Log so that nothing is written until setLogEnable(true) is called; the flag
 * starts false. The one-argument e logs under the SDK's shared tag.
 */
package com.solnevik.core.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "SolneVikSdk";
    private static boolean logEnable;

    public static void setLogEnable(boolean enable) {
        logEnable = enable;
    }

    public static void d(String tag, String msg) {
        if (logEnable) Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        if (logEnable) Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        if (logEnable) Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        if (logEnable) Log.e(tag, msg);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }
}
