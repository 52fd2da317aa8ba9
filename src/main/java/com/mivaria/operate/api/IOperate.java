package com.mivaria.operate.api;

import org.json.JSONObject;

/**
 * The operations the impl offers the host.
 */
public interface IOperate {

    /**
     * Receives {"methodName": the page's function, "args": [...]}.
     */
    interface Callback {
        void onResult(JSONObject result);
    }
}
