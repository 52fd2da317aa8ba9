/*
 * Writes SDK messages to the Android log under TAG, passing each one through String.format first.
 */
package com.mivaria.operate.support;

import android.util.Log;

/**
 * SDK logger with printf-style messages; a bad format never reaches the caller.
 */
public class AlLog {
    public static final String TAG = "TheeOperate";

    public static void v(String fmt, Object... args) {
        Log.v(TAG, format(fmt, args));
    }

    public static void d(String fmt, Object... args) {
        Log.d(TAG, format(fmt, args));
    }

    public static void i(String fmt, Object... args) {
        Log.i(TAG, format(fmt, args));
    }

    public static void e(String fmt, Object... args) {
        Log.e(TAG, format(fmt, args));
    }

    public static void e(Throwable tr, String fmt, Object... args) {
        Log.e(TAG, format(fmt, args), tr);
    }

    public static void e(Throwable tr) {
        // The message is the throwable's toString, meaning its class and its message.
        Log.e(TAG, String.valueOf(tr), tr);
    }

    public static void wtf(Throwable tr, String fmt, Object... args) {
        Log.wtf(TAG, format(fmt, args), tr);
    }

    /**
     * A pattern that String.format rejects is logged as written. For example, "100%" with no args
     * throws UnknownFormatConversionException, so "100%" itself is logged.
     */
    private static String format(String fmt, Object... args) {
        try {
            return String.format(fmt, args);
        } catch (RuntimeException e) {
            return fmt;
        }
    }
}
