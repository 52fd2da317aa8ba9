/*
 * Lets a retry go ahead only when a network is available, and tells the listener the outcome at
 * once on the calling thread.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.support.ActivityExt;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.Device;
import com.mivaria.operate.support.Res;

/**
 * A retry the player asks for after a failed anti-addiction check: it goes ahead only with a
 * network, and otherwise tells the player there is none.
 */
public class Retry {

    public static void start(AlListener<Void> listener) {
        if (Device.noAvailableNetwork()) {
            // Without a network, the same int from Res.string is toasted and carried in a failed
            // result with code NETWORK_ERROR.
            int message = Res.string("thee_network_error_no_connection");
            ActivityExt.toast(message);
            listener.onFinished(new AlResult<>(AlResult.NETWORK_ERROR, false, message));
        } else {
            // Nothing is sent from here; success only tells the listener that a network exists.
            listener.onFinished(AlResult.OK);
        }
    }
}
