/*
 * Builds a JSON object through chained puts. A put that org.json rejects, such as one with a null
 * key or a NaN value, is logged and skipped while the chain goes on.
 */
package com.mivaria.operate.support;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object built with chained puts that do not throw.
 */
public class ChainedJSON {
    private final JSONObject json = new JSONObject();

    public ChainedJSON put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            AlLog.e(e, "[JSON] put %s failed", key);
        }
        return this;
    }

    @Override
    public String toString() {
        // Returns compact JSON with no indentation.
        return json.toString();
    }
}
