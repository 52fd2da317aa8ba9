/*
 * Stores a single string under the channel key in the thee_operate_pay preferences file, which is
 * private to the app.
 */
package com.mivaria.operate.recharge;

import android.content.Context;
import android.content.SharedPreferences;

import com.mivaria.operate.support.AlContext;

/**
 * The player's pay settings kept on the device: the channel last paid through.
 */
public class PayPref {

    private static SharedPreferences prefs() {
        return AlContext.appContext().getSharedPreferences("thee_operate_pay", Context.MODE_PRIVATE);
    }

    public static String memoChannel() {
        // Empty when nothing has been stored yet.
        return prefs().getString("channel", "");
    }

    public static void memoChannel(String channel) {
        // apply writes to disk in the background, but a read right after already sees the new
        // value.
        prefs().edit().putString("channel", channel).apply();
    }
}
