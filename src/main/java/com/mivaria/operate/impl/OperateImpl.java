package com.mivaria.operate.impl;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;

import org.json.JSONObject;

/**
 * The impl's entry, created by the host's loader.
 */
public class OperateImpl implements IOperate {

    @Override
    public void invoke(Activity activity, String api, JSONObject args, Callback callback) {
        throw new UnsupportedOperationException("no api " + api);
    }
}
