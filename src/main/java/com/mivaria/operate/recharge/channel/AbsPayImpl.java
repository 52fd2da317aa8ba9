/*
 * Picks a pay channel's implementation by name and offers two ways in: an order the pay page
 * already placed, or a platform order that is placed first. Both end in the subclass's pay by
 * order id, which reports back through the listener.
 */
package com.mivaria.operate.recharge.channel;

import android.app.Activity;

import com.mivaria.operate.extension.platform.PlatformOrder;
import com.mivaria.operate.recharge.PayPref;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;

/**
 * A pay channel: pays an order through the channel's SDK. Results: 0 paid, 2 pending, other codes
 * failures.
 */
public abstract class AbsPayImpl {

    public static AbsPayImpl of(String channel) {
        // The same as create with an empty type, which create doesn't read.
        return create(channel, "");
    }

    /**
     * The channel's implementation, or null when there is none for it; one covers all its pay types.
     */
    public static AbsPayImpl create(String channel, String type) {
        // Only the billing channel has an implementation; any other name, null included, gives
        // null.
        return BillingPayImpl.CHANNEL.equals(channel) ? new BillingPayImpl() : null;
    }

    /**
     * Pays an order the pay page has placed, and remembers its channel.
     */
    public void pay(Activity activity, OrderModel order, AlListener<Void> listener) {
        // The channel is remembered before paying, so it stays stored even if the payment fails.
        PayPref.memoChannel(order.channel());
        pay(activity, order.orderId(), listener);
    }

    /**
     * Places a page's order on the platform, then pays it under the id the platform gave.
     */
    public void pay(Activity activity, PlatformOrder order, AlListener<Void> listener) {
        order.place(activity, placed -> {
            if (placed.success()) {
                // A placed answer without order_id passes an empty id on.
                pay(activity, placed.data().optString("order_id"), listener);
            } else {
                // A placing failure reaches the listener wrapped as it is, and no payment starts.
                listener.onFinished(new AlResult<>(placed));
            }
        });
    }

    protected abstract void pay(Activity activity, String orderId, AlListener<Void> listener);
}
