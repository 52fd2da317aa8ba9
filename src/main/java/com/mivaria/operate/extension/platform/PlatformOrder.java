package com.mivaria.operate.extension.platform;

import android.app.Activity;
import android.text.TextUtils;

import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.support.Res;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An order a platform page asks to pay: its fields are the params it is placed with.
 */
public class PlatformOrder {
    public final Map<String, String> params = new HashMap<>();

    public PlatformOrder(String orderJson) {
        try {
            JSONObject json = new JSONObject(orderJson);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                params.put(key, json.optString(key));
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * 0 for an order with an id, else the message to show.
     */
    public int validate() {
        return TextUtils.isEmpty(getOrderId()) ? Res.string("thee_ope_pay_status_failed_details_e_data") : 0;
    }

    public String getOrderId() {
        return params.getOrDefault("order_id", "");
    }

    public String getPayChannel() {
        return params.getOrDefault("pay_channel", "");
    }

    public String getPayType() {
        return params.getOrDefault("pay_type", "");
    }

    /**
     * Places the order on the platform; the listener gets the placed order.
     */
    public void place(Activity activity, AlListener<JSONObject> listener) {
        new OrderPoster().placeOrder(activity, this, listener);
    }

    @Override
    public String toString() {
        return "PlatformOrder" + params;
    }
}
