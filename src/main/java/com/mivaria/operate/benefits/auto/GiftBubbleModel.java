/*
 * Accepts a bubble response only when its code is 0 and its result is not empty. It then keeps the
 * parsed JSON whole and reads each field only when a getter is called.
 */
package com.mivaria.operate.benefits.auto;

import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The platform's gift bubble for a player: its id (empty for none), corner, image and action.
 */
public class GiftBubbleModel implements ResponseModel {
    /**
     * Starts as an empty object, so before parse the getters return empty strings, 0 or null
     * instead of throwing.
     */
    private JSONObject json = new JSONObject();

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject result) {
        json = result;
    }

    public String getId() {
        // An empty string means there is no bubble; a missing id also reads as empty.
        return json.optString("id");
    }

    /** One of GiftBubble's POSITION_*. */
    public int getPosition() {
        return json.optInt("position");
    }

    public String getImage() {
        return json.optString("image");
    }

    public JSONObject getAction() {
        // Null when action is missing or does not hold an object.
        return json.optJSONObject("action");
    }
}
