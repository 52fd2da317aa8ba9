/*
 * Registers broadcast receivers on the application context, choosing the registration call by API
 * level.
 */
package com.mivaria.operate.support.compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.mivaria.operate.support.AlContext;

public class ReceiverCompat {

    /**
     * Registers on the application context; the receiver is not exported.
     */
    public static void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        Context app = AlContext.appContext();
        // The exported flag exists from Android 13 on. Apps targeting Android 14 or later must
        // pass it for non-system broadcasts, or registration throws. Unregister through the
        // application context as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            app.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            app.registerReceiver(receiver, filter);
        }
    }
}
