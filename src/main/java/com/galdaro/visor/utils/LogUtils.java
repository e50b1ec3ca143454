/*
 * Thin static wrappers over android.util.Log, so callers share one set of names; tags come from
 * makeTagName. Each method passes its arguments straight through. LOGD and LOGWTF are aliases of
 * debugLog and wtf.
 */
package com.galdaro.visor.utils;

import android.util.Log;

public class LogUtils {

    public static String makeTagName(Class<?> c) {
        // The simple name drops the package, e.g. "LogUtils"; an anonymous class gives an empty
        // tag.
        return c.getSimpleName();
    }

    public static void wtf(String tag, String msg) {
        Log.wtf(tag, msg);
    }

    public static void wtf(String tag, Throwable t) {
        Log.wtf(tag, t);
    }

    public static void wtf(String tag, String msg, Throwable t) {
        Log.wtf(tag, msg, t);
    }

    public static void debugLog(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void LOGD(String tag, String msg) {
        debugLog(tag, msg);
    }

    public static void LOGWTF(String tag, String msg) {
        wtf(tag, msg);
    }

    public static void errorLog(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorLog(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg, Throwable t) {
        Log.i(tag, msg, t);
    }
}
