/*
 * Builds a tip from a JSON object and a level that the caller picks. It copies the title, the text
 * and each button's text and url into final fields. parse maps a null object to a null tip, so
 * callers can test for an absent tip with null.
 */
package com.mivaria.operate.anti.entity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * An anti-addiction tip: its title, text and buttons, and its level: a notice stays aside until
 * an answer without it, a warning can be dismissed, a force tip blocks play.
 */
public class TipEntity {
    /**
     * The levels rise from 0; AntiEntity assigns them by key and never reads them from the JSON.
     */
    public static final int NOTICE = 0;
    public static final int WARN = 1;
    public static final int FORCE = 2;

    public final int level;
    public final String title;
    public final String text;
    /**
     * Stays empty when the JSON has no buttons array.
     */
    public final List<Button> buttons = new ArrayList<>();

    private TipEntity(JSONObject json, int level) {
        this.level = level;
        title = json.optString("title");
        text = json.optString("text");
        JSONArray array = json.optJSONArray("buttons");
        // Because the null check is in the loop condition, a missing buttons array ends the loop
        // before its first pass.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject button = array.optJSONObject(i);
            // A missing url reads as an empty string.
            buttons.add(new Button(button.optString("text"), button.optString("url")));
        }
    }

    /**
     * The tip in json, or null when there is none.
     */
    public static TipEntity parse(JSONObject json, int level) {
        return json == null ? null : new TipEntity(json, level);
    }

    /**
     * A button: it opens its url; without one it closes the tip, or leaves the game if the tip
     * blocks play.
     */
    public static class Button {
        public final String text;
        public final String url;

        Button(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }
}
