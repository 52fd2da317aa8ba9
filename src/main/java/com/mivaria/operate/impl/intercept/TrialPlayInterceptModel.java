/*
 * A read-only view over the platform's JSON: each getter reads its key on every call with
 * optString, so a missing key gives an empty string rather than an error, and no value is cached
 * or checked.
 */
package com.mivaria.operate.impl.intercept;

import org.json.JSONObject;

/**
 * What the platform says when a trial play ends: "end" asks for the benefits dialog, any other
 * type for the buy dialog.
 */
public class TrialPlayInterceptModel {
    /**
     * Kept as given, so later changes to this JSON object show in the getters.
     */
    private final JSONObject json;

    public TrialPlayInterceptModel(JSONObject json) {
        this.json = json;
    }

    public String type() {
        return json.optString("type");
    }

    public String name() {
        return json.optString("name");
    }

    public String subtitle() {
        return json.optString("subtitle");
    }

    /** A number, as text. */
    public String rechargeAmount() {
        return json.optString("recharge_amount");
    }

    /** A number, as text. */
    public String buyAmount() {
        return json.optString("buy_amount");
    }

    public String nickname() {
        return json.optString("nickname");
    }

    public String serverName() {
        return json.optString("server_name");
    }

    public String money() {
        return json.optString("money");
    }

    public String iconText() {
        return json.optString("icon_text");
    }

    /** The button's action, as the action protocol has it. */
    public JSONObject action() {
        // Null when the key is missing or its value is not a JSON object.
        return json.optJSONObject("action");
    }
}
