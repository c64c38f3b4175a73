/*
 * Thin wrappers over android.util.Log: debug and d log at debug level, and log logs at info level.
 */
package com.vellatia.wifipoint.util;

import android.util.Log;

public class LogUtils {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
