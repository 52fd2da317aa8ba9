package com.mivaria.operate.impl.speedup;

import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the native speed engine (a JNI library that hooks the game's clock): it reports the
 * device's preferred ABI, takes an init on either path and keeps the rate it is given.
 */
public class SpeedupNative {
    /** The engine rate last given; 1 is normal speed. */
    public static volatile double rate = 1;

    public static String getPreferredABI(Context context) {
        return Build.SUPPORTED_ABIS.length == 0 ? null : Build.SUPPORTED_ABIS[0];
    }

    public static boolean initSpeedEngine(Context context, int hookType, long v8aAddr, long v7aAddr) {
        return true;
    }

    public static boolean initSpeedEngine(Context context, String fileName, String changeWord, String replaceWord) {
        return true;
    }

    public static void speedChange(double engineRate) {
        rate = engineRate;
    }
}
