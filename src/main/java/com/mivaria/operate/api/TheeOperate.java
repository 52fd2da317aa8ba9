/*
 * Public facade for the game. init wires the SDK's parts together in a fixed order. The other
 * statics return the options, report the login state or open the login dialog. getOptions only
 * returns what AlContext kept from init.
 */
package com.mivaria.operate.api;

import android.app.Activity;
import android.content.pm.ApplicationInfo;

import com.mivaria.operate.account.ApiAccount;
import com.mivaria.operate.account.dialog.BaseLoginDialog;
import com.mivaria.operate.anti.AntiHeartbeat;
import com.mivaria.operate.benefits.auto.GiftBubbleProvider;
import com.mivaria.operate.dll.DLLLoader;
import com.mivaria.operate.initialize.SdkLint;
import com.mivaria.operate.initialize.periodic.PeriodicPoll;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;

/**
 * The SDK's public entry: a game calls init from its Activity.
 */
public class TheeOperate {

    /**
     * Starts the SDK: keeps the options, tracks the game's top Activity, fetches the platform
     * config, then checks how the game integrated the SDK, loads the built-in impl and runs
     * anti-addiction and the gift bubble for each player who logs in.
     */
    public static void init(Activity activity, TheeOptions options) {
        // Comes first because later steps read AlContext, for example ProviderExt, ImageLoader and
        // DLLLoader.rootDir.
        AlContext.init(activity, options);
        // True when the game's manifest marks the app debuggable, as in a debug build.
        boolean debuggable = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        // The lint runs only when the config request calls back, because it reads the config's
        // lintPrompt; it runs whatever the result of that request.
        OperateProvider.getInstance().init(activity, result -> new SdkLint(activity, debuggable, OperateProvider.getInstance().getConfig().lintPrompt).runLintAsync(activity));
        // AntiHeartbeat is told of every login status change from OperateProvider's observers.
        OperateProvider.getInstance().addObserver(AntiHeartbeat.INSTANCE);
        // Creates and attaches the impl synchronously; DLLImplApk.invoke calls the impl that this
        // step attaches.
        DLLLoader.load();
        // Only registers the bubble's login observer; nothing is fetched until onLogin.
        GiftBubbleProvider.start();
        // The fab controller, once made, follows the login to show and hide the ball.
        OperateProvider.getInstance().getFabController();
        PeriodicPoll.start();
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
