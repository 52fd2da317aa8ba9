package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.main.ImplMain;
import com.mivaria.operate.impl.vending.action.OperateActionImpl;

import org.json.JSONObject;

/**
 * The impl's entry, created by the host's loader.
 */
public class OperateImpl implements IOperate {

    @Override
    public void invoke(Activity activity, String api, JSONObject args, Callback callback) {
        switch (api) {
            case com.mivaria.operate.action.OperateActionImpl.API_DISPATCH_PROTOCOL:
                OperateActionImpl.ProtocolSupportModel model = new OperateActionImpl.ProtocolSupportModel();
                model.parse(args);
                OperateActionImpl.dispatchProtocol(activity, model);
                break;
            case ImplMain.API_TRIAL_PLAY_INTERCEPT:
                ImplMain.intercept(activity, args, callback);
                break;
            default:
                throw new UnsupportedOperationException("no api " + api);
        }
    }
}
