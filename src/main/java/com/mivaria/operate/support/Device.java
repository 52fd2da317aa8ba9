/*
 * Device facts: the API level read once at class load, a HarmonyOS NEXT check and a network check.
 */
package com.mivaria.operate.support;

import android.os.Build;

public class Device {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    /**
     * True on HarmonyOS NEXT, whose system names itself in os.name.
     */
    public static boolean isOhNext() {
        // The empty default makes an unset property give false.
        return System.getProperty("os.name", "").contains("HarmonyOS");
    }

    public static boolean noAvailableNetwork() {
        return !AlChecker.isNetworkValid();
    }
}
