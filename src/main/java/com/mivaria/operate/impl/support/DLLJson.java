/*
 * Wraps one JSONObject so that parsing and puts never throw: bad or null text gives an empty
 * object, and put swallows JSONException and returns this for chaining.
 */
package com.mivaria.operate.impl.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object with chained puts that do not throw.
 */
public class DLLJson {
    private final JSONObject json;

    public DLLJson() {
        json = new JSONObject();
    }

    /**
     * Parses the text; text that is not a JSON object gives an empty one.
     */
    public DLLJson(String text) {
        JSONObject parsed;
        try {
            parsed = new JSONObject(text);
        } catch (JSONException | NullPointerException e) {
            parsed = new JSONObject();
        }
        json = parsed;
    }

    public DLLJson put(String key, Object value) {
        putTo(json, key, value);
        return this;
    }

    public DLLJson putInt(String key, int value) {
        return put(key, value);
    }

    public String getString(String key) {
        return json.optString(key);
    }

    public JSONObject toJSONObject() {
        // The wrapped object itself, not a copy, so later puts show in it.
        return json;
    }

    /**
     * Puts into the target; a null target is left alone.
     */
    public static void putTo(JSONObject target, String key, Object value) {
        if (target == null) {
            return;
        }
        try {
            // A null value removes the key, and a non-finite number throws and is dropped here.
            target.put(key, value);
        } catch (JSONException ignore) {
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
