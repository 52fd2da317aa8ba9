/*
 * The contract Request.execute(Class, listener) uses. It builds the model by its no-argument
 * constructor and calls isSuccess with the HTTP status and parsed body. On true, it calls parse
 * with the body's "result" object, which can be null.
 */
package com.mivaria.operate.support.network;

import org.json.JSONObject;

/**
 * A model that Request builds from a response: isSuccess judges the body, parse reads its result.
 */
public interface ResponseModel {
    boolean isSuccess(int code, JSONObject body);

    void parse(JSONObject json);
}
