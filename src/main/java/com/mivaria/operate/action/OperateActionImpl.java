/*
 * Wraps an action's JSON in ProtocolSupportModel and forwards it to DLLImplApk's singleton under
 * the dispatchProtocol API name, with a null last argument.
 */
package com.mivaria.operate.action;

import android.app.Activity;

import com.mivaria.operate.dll.DLLImplApk;

import org.json.JSONObject;

/**
 * The host's side of the action protocol: an action is handed to the impl, which runs it.
 */
public class OperateActionImpl {
    public static final String API_DISPATCH_PROTOCOL = "dispatchProtocol";

    public static class ProtocolSupportModel {
        public JSONObject json;

        /**
         * parse keeps the object itself, so execute sends whatever parse was last given, or null
         * if it was never called.
         */
        public void parse(JSONObject json) {
            this.json = json;
        }
    }

    public static void execute(Activity activity, ProtocolSupportModel model) {
        DLLImplApk.singleton().invoke(activity, API_DISPATCH_PROTOCOL, model.json, null);
    }
}
