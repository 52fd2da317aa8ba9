package com.mivaria.operate.impl;

import com.mivaria.operate.api.IOperate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pushes the tools' events to their caller: {"methodName": event, "args": [json]}.
 */
public class OperateImplNative {
    private final IOperate.Callback callback;

    public OperateImplNative(IOperate.Callback callback) {
        this.callback = callback;
    }

    public void invokeCallBack(String event, String json) throws JSONException {
        callback.onResult(new JSONObject().put("methodName", event).put("args", new JSONArray().put(json)));
    }
}
