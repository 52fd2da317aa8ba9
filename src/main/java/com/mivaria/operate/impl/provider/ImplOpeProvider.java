package com.mivaria.operate.impl.provider;

import android.provider.Settings;

import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

import java.util.Map;

/**
 * What the impl knows of the host and the player.
 */
public class ImplOpeProvider {
    private static final ImplOpeProvider INSTANCE = new ImplOpeProvider();
    private final Config config = new Config();

    public static ImplOpeProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The params that go with every platform request; a new map each call.
     */
    public Map<String, String> getCommonParams() {
        return OperateProvider.getInstance().getCommonParams();
    }

    public Config config() {
        return config;
    }

    public static class Config {

        /**
         * This device's id for the app.
         */
        public String identity() {
            return Settings.Secure.getString(AlContext.appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }
}
