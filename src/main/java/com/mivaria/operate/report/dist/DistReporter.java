/*
 * Reports a game distribution pay result as a dist_pay event. Its data holds the order id, the
 * order's pay channel, the result code and the provider's channel.
 */
package com.mivaria.operate.report.dist;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.report.EventReport;
import com.mivaria.operate.support.ChainedJSON;

/**
 * Pay results for the game's distribution channel: the order, its pay channel and the code.
 */
public class DistReporter {

    /**
     * The order is dereferenced, so it must not be null. The code is stored as a JSON number.
     */
    public static void report(OrderModel order, int code) {
        EventReport.report("dist_pay", new ChainedJSON().put("order_id", order.orderId())
                .put("pay_channel", order.channel()).put("code", code)
                .put("channel", OperateProvider.getInstance().getChannel()).toString());
    }
}
