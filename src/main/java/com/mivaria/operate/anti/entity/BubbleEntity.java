/*
 * Holds a bubble's text, read once from its JSON; a missing field reads as an empty string.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONObject;

/**
 * A short anti-addiction message that shows without stopping play.
 */
public class BubbleEntity {
    public final String text;

    public BubbleEntity(JSONObject json) {
        text = json.optString("text");
    }
}
