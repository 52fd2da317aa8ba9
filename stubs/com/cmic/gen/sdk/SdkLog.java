package com.cmic.gen.sdk;

import android.util.Log;

/**
 * Stand-in for the operator SDK's logger.
 */
public class SdkLog {

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
