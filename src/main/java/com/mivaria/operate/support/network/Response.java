/*
 * Holds a reply's status code and full body text as send read them, with a helper that reads the
 * body as a JSON object.
 */
package com.mivaria.operate.support.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A received HTTP response.
 */
public class Response {
    public final int status;
    public final String body;

    public Response(int status, String body) {
        this.status = status;
        this.body = body;
    }

    /**
     * The body as JSON, or null when it is not JSON.
     */
    public JSONObject json() {
        try {
            // Parses again on every call. Non-JSON text and top-level arrays both give null.
            return new JSONObject(body);
        } catch (JSONException e) {
            return null;
        }
    }
}
