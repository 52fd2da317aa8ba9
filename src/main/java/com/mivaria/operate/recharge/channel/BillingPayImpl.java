/*
 * Pays through PaySdk and passes its code and message on. Paid and pending both count as success,
 * and the code tells them apart.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.standin.PaySdk;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * The billing service's channel, through its pay SDK.
 */
class BillingPayImpl extends AbsPayImpl {
    /**
     * The name that AbsPayImpl.create matches to build this class.
     */
    static final String CHANNEL = "billing";

    @Override
    protected void pay(Activity activity, String orderId, AlListener<Void> listener) {
        PaySdk.pay(activity, orderId, (code, message) ->
                listener.onFinished(new AlResult<>(code, code == PaySdk.PAID || code == PaySdk.PENDING, message)));
    }
}
