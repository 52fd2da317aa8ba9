/*
 * Holds the order id and pay channel parsed from a JSON request, and checks that an order id is
 * present before paying.
 */
package com.mivaria.operate.recharge.order;

import android.text.TextUtils;

import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order a pay page asks to pay: the id the platform placed it under and the pay channel.
 */
public class OrderModel {
    private String orderId = "";
    private String channel = "";

    /**
     * Missing keys become empty through optString. Unparsable JSON resets both fields to empty, so
     * validate then rejects the order.
     */
    public void parse(String json) {
        try {
            JSONObject request = new JSONObject(json);
            orderId = request.optString("order_id");
            channel = request.optString("channel");
        } catch (JSONException e) {
            orderId = "";
            channel = "";
        }
    }

    /**
     * 0 for a payable order, else the message to show.
     */
    public int validate() {
        // The message is a string resource id looked up by name. For example, an absent or empty
        // order_id yields that id.
        return TextUtils.isEmpty(orderId) ? Res.string("thee_ope_pay_status_failed_details_e_data") : 0;
    }

    public String orderId() {
        return orderId;
    }

    public String channel() {
        return channel;
    }

    /**
     * Lets a caller replace the channel that was parsed from the request.
     */
    public void setChannel(String channel) {
        this.channel = channel;
    }

    @Override
    public String toString() {
        return "OrderModel{orderId=" + orderId + ", channel=" + channel + "}";
    }
}
