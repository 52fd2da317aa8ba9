/*
 * Stores an integer counter for each uid in a private SharedPreferences file, under the key
 * fail_count_ followed by the uid.
 */
package com.mivaria.operate.anti;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * Keeps, for each uid, the count of heartbeats that failed before the platform answered again.
 */
public class AntiSharedPreferences {
    public static final String NAME = "thee_operate_anti";

    public static int getFailCount(String uid) {
        // A uid never stored reads as 0, and string concatenation turns a null uid into the key
        // fail_count_null.
        return prefs().getInt("fail_count_" + uid, 0);
    }

    public static void setFailCount(String uid, int count) {
        // apply() updates memory at once and writes to disk in the background, so a read right
        // after this one already sees the new count.
        prefs().edit().putInt("fail_count_" + uid, count).apply();
    }

    private static SharedPreferences prefs() {
        return AlContext.appContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }
}
