/*
 * A single shared facade over the host's providers. Every accessor reads the host again at call
 * time, and loginInfo, userModel and deviceModel build a new model on each call, so a model that
 * is held on to can go stale after a login or a new game Activity.
 */
package com.mivaria.operate.impl.provider;

import android.app.Activity;
import android.provider.Settings;

import com.mivaria.operate.dll.DLLImplApk;
import com.mivaria.operate.provider.ConfigModel;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

import java.util.Map;

/**
 * What the impl knows of the host and the player.
 */
public class ImplOpeProvider {
    /**
     * Created with the class; Config holds no state, so this one instance serves every caller.
     */
    private static final ImplOpeProvider INSTANCE = new ImplOpeProvider();
    private final Config config = new Config();

    public static ImplOpeProvider getInstance() {
        return INSTANCE;
    }

    /**
     * The params that go with every platform request; a new map each call.
     */
    public Map<String, String> getCommonParams() {
        // Callers such as ImplEventReport.track add their own keys to the returned map.
        return OperateProvider.getInstance().getCommonParams();
    }

    public Config config() {
        return config;
    }

    /**
     * The platform's config for this game, as the host holds it.
     */
    public ConfigModel appConfig() {
        return OperateProvider.getInstance().getConfig();
    }

    public LoginInfo loginInfo() {
        return new LoginInfo(DLLImplApk.singleton().getProvider().getUid());
    }

    public ImplPlatformUserModel userModel() {
        // Wraps the host's current login entity; the model's getters need one to be present.
        return new ImplPlatformUserModel(OperateProvider.getInstance().getUserProvider().getLoginEntity());
    }

    /**
     * The device, as the game's Activity was started.
     */
    public ImplDeviceModel deviceModel() {
        Activity game = DLLImplApk.singleton().getProvider().gameActivity();
        // Without a game Activity, ImplDeviceModel gets a null Intent and reports a non-cloud
        // device.
        return new ImplDeviceModel(game == null ? null : game.getIntent());
    }

    public static class LoginInfo {
        /** The logged-in uid, empty when nobody is. */
        public final String uid;

        LoginInfo(String uid) {
            this.uid = uid;
        }
    }

    public static class Config {

        /**
         * This device's id for the app.
         */
        public String identity() {
            // Read from the system's secure settings on each call, not cached.
            return Settings.Secure.getString(AlContext.appContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        /**
         * True when the platform lets actions run whatever vending app version is installed.
         */
        public boolean skipVendingCheck() {
            return OperateProvider.getInstance().getConfig().vendingApp.skipCheck;
        }
    }
}
