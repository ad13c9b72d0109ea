/*
 * Mirrors the info, error, debug, verbose and warning methods of android.util.Log, each with and
 * without a Throwable, and forwards a call only when LOG is true.
 */
package com.alrevel.hydronicapp.util;

public class Log {
    /**
     * Currently false, so every method returns without logging. Callers still evaluate their
     * arguments, such as string concatenation, before the call.
     */
    static final boolean LOG = false;

    public static void i(String tag, String string) {
        if (LOG) android.util.Log.i(tag, string);
    }

    public static void e(String tag, String string) {
        if (LOG) android.util.Log.e(tag, string);
    }

    public static void d(String tag, String string) {
        if (LOG) android.util.Log.d(tag, string);
    }

    public static void v(String tag, String string) {
        if (LOG) android.util.Log.v(tag, string);
    }

    public static void w(String tag, String string) {
        if (LOG) android.util.Log.w(tag, string);
    }

    public static void i(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.i(tag, string, e);
    }

    public static void e(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.e(tag, string, e);
    }

    public static void d(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.d(tag, string, e);
    }

    public static void v(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.v(tag, string, e);
    }

    public static void w(String tag, String string, Throwable e) {
        if (LOG) android.util.Log.w(tag, string, e);
    }

}
