/*
 * Queries an order's status: start sends one request to the inquiry endpoint with the common
 * params plus order_id and channel. When it finishes, the response goes to the listener, which
 * reads the status from its code.
 */
package com.mivaria.operate.recharge.inquiry;

import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.AlResult;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

/**
 * Asks the platform for an order's status; the answer's code is it: 0 paid, 2 processing, other
 * codes failures.
 */
public class Inquiry {
    private final String orderId;
    private final String channel;
    private final AlListener<AlResult<?>> listener;

    public Inquiry(String orderId, String channel, AlListener<AlResult<?>> listener) {
        this.orderId = orderId;
        this.channel = channel;
        this.listener = listener;
    }

    /**
     * Each call sends a new request. The callback wraps the response with the one-argument copy
     * constructor, so the listener sees the code, success flag and message, with null data.
     */
    public void start() {
        Request.get().api(ApiProvider.inquiryApi()).params(OperateProvider.getInstance().getCommonParams())
                .params("order_id", orderId).params("channel", channel)
                .execute(JSONModel.class, result -> listener.onFinished(new AlResult<>(result)));
    }
}
