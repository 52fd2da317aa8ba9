/*
 * Keeps a single session object. Status is an inner class, so setting a code can flip the outer
 * active flag.
 */
package com.mivaria.operate.recharge;

import com.mivaria.operate.recharge.order.OrderModel;
import com.mivaria.operate.support.Res;

/**
 * The current recharge session: the order the page asked to pay and its status. A session starts
 * when a status code is set and ends at reset(); the status keeps the last session's outcome.
 */
public class ApiRecharge {
    private static final ApiRecharge INSTANCE = new ApiRecharge();

    /**
     * Never replaced, so reset leaves the last code and message as they were.
     */
    private final Status status = new Status();
    private OrderModel orderModel = new OrderModel();
    private boolean active;

    public static ApiRecharge getInstance() {
        return INSTANCE;
    }

    public OrderModel orderModel() {
        return orderModel;
    }

    public Status status() {
        return status;
    }

    public boolean isActive() {
        return active;
    }

    public void reset() {
        active = false;
        // A fresh OrderModel, so anyone holding the old one still sees the previous order.
        orderModel = new OrderModel();
    }

    /**
     * The session's status: -1 started, 0 paid, 2 processing, 5 aborted, other codes failures.
     */
    public class Status {
        public int code;
        public String message;

        public Status code(int code) {
            this.code = code;
            // Any code, even -1, marks the session active.
            active = true;
            return this;
        }

        public Status message(String message) {
            this.message = message;
            return this;
        }

        /**
         * res is resolved through Res.getString, so pass a string resource id.
         */
        public Status messageRes(int res) {
            return message(Res.getString(res));
        }
    }
}
