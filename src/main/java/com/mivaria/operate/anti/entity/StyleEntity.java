package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * How tips look: the colour of their buttons (#RRGGBB), empty for the default.
 */
public class StyleEntity {
    public final String buttonColor;

    public StyleEntity(JSONObject json) {
        buttonColor = json == null ? "" : json.optString("button_color");
    }
}
