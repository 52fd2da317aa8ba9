/*
 * Parses the tool-config response: isSuccess checks the body's code and result with JSONLint, then
 * parse builds one config object per tool from its part of the JSON.
 */
package com.mivaria.operate.impl.provider;

import com.mivaria.operate.impl.clicker.ClickerConfig;
import com.mivaria.operate.impl.speedup.SpeedupConfig;
import com.mivaria.operate.support.network.ResponseModel;
import com.mivaria.operate.support.network.toolbox.JSONLint;

import org.json.JSONObject;

/**
 * The player's game tool config, as the platform serves it: one part per tool.
 */
public class GameToolConf implements ResponseModel {
    /** Null when the platform sends no speed-up part. */
    public SpeedupConfig speedupConfig;
    public ClickerConfig clickerConfig;

    @Override
    public boolean isSuccess(int code, JSONObject body) {
        return new JSONLint().same(0, "code").notEmpty("result").on(body);
    }

    @Override
    public void parse(JSONObject json) {
        JSONObject speedup = json.optJSONObject("speedup_config");
        speedupConfig = speedup == null ? null : new SpeedupConfig(speedup);
        // Unlike speedupConfig, always built, even when clicker_config is missing and
        // optJSONObject gives null.
        clickerConfig = new ClickerConfig(json.optJSONObject("clicker_config"));
    }
}
