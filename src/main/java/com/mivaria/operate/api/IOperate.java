/*
 * Declares the single entry the host calls on the impl: a named api with JSON args, whose results
 * come back through Callback.
 */
package com.mivaria.operate.api;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The operations the impl offers the host.
 */
public interface IOperate {

    /**
     * Runs the api with its args for the page the activity shows; its results reach the callback.
     */
    void invoke(Activity activity, String api, JSONObject args, Callback callback);

    /**
     * Receives {"methodName": the page's function, "args": [...]}.
     */
    interface Callback {
        /**
         * DLLImplApk passes the callback straight to the impl; BasicJsInterface turns each result
         * into a JS call in its page.
         */
        void onResult(JSONObject result);
    }
}
