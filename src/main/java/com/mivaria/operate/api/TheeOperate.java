package com.mivaria.operate.api;

import android.app.Activity;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.BaseLoginDialog;
import com.mivaria.operate.dll.DLLLoader;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

/**
 * The SDK's public entry: a game calls init from its Activity.
 */
public class TheeOperate {

    /**
     * Starts the SDK: keeps the options, tracks the game's top Activity, fetches the platform
     * config and loads the built-in impl.
     */
    public static void init(Activity activity, TheeOptions options) {
        AlContext.init(activity, options);
        OperateProvider.getInstance().init(activity);
        DLLLoader.load();
    }

    public static TheeOptions getOptions() {
        return AlContext.options();
    }

    /**
     * Opens the login dialog over the activity; observers are told onLogin once the player is in.
     */
    public static void login(Activity activity) {
        BaseLoginDialog.open(activity);
    }

    public static boolean isLogin() {
        return ApiAccount.isLoggedIn();
    }
}
