/*
 * Wraps SharedPreferences by name. The static boolean calls go to the default file, while
 * instances reached through instance(name) handle floats.
 */
package com.mivaria.operate.support.persist;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * A named preference file of the SDK's; the static calls use the default one.
 */
public class SdkPreference {
    public static final String DEFAULT_NAME = "thee_operate";

    private final SharedPreferences prefs;

    /**
     * MODE_PRIVATE keeps the file to this app. The platform returns the same SharedPreferences for
     * a name, so wrappers for one name share data.
     */
    private SdkPreference(String name) {
        prefs = AlContext.appContext().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static SdkPreference instance(String name) {
        return new SdkPreference(name);
    }

    public static boolean get(String key, boolean def) {
        return instance(DEFAULT_NAME).prefs.getBoolean(key, def);
    }

    public static void set(String key, boolean value) {
        // apply updates memory at once and writes to disk in the background.
        instance(DEFAULT_NAME).prefs.edit().putBoolean(key, value).apply();
    }

    public float getFloat(String key, float def) {
        return prefs.getFloat(key, def);
    }

    public SharedPreferences.Editor putFloat(String key, float value) {
        // Returns an uncommitted editor; nothing is stored until the caller applies or commits it.
        return prefs.edit().putFloat(key, value);
    }
}
