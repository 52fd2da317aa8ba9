package com.cmic.gen.sdk;

import android.content.Context;

import org.json.JSONObject;

/**
 * Stand-in for the operator SDK's config store: the flags the SDK runs with (such as
 * enable_apk_contents_signers), none set until its owner puts them.
 */
public class ConfigManager {
    private static ConfigManager instance;
    private final JSONObject config = new JSONObject();

    public static synchronized ConfigManager getInstance(Context context) {
        if (instance == null) {
            instance = new ConfigManager();
        }
        return instance;
    }

    public JSONObject getConfig() {
        return config;
    }
}
