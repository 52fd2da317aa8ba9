/*
 * Implements ResponseModel with the JSONLint rule that "code" equals 0, and keeps the result
 * object for json() to return.
 */
package com.mivaria.operate.support.network.toolbox;

import com.mivaria.operate.support.network.ResponseModel;

import org.json.JSONObject;

/**
 * A response kept as plain JSON: a code 0 envelope succeeds and its result is kept.
 */
public class JSONModel implements ResponseModel {
    private JSONObject json;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        // The HTTP status passed in as code is not consulted. {"code":0} passes; {"code":1}, or a
        // body without code, fails.
        return new JSONLint().same(0, "code").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        // Holds null when the body had no "result" object.
        this.json = json;
    }

    public JSONObject json() {
        return json;
    }
}
