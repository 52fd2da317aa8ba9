package com.mivaria.operate.provider;

import android.app.Activity;
import android.app.Application;
import android.os.Build;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.component.ActivityLifecycle;
import com.mivaria.operate.support.network.Request;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * The SDK's shared state: the game's top Activity, the platform config and the player. Observers
 * are told of login changes, with a UserProvider.LoginStatus.
 */
public class OperateProvider extends Observable {
    public static final String SDK_VERSION = "1.0.0";
    private static final OperateProvider INSTANCE = new OperateProvider();

    private final UserProvider userProvider = new UserProvider();
    private volatile ConfigModel config = new ConfigModel();
    private WeakReference<Activity> topActivity = new WeakReference<>(null);
    private Application tracked;

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Tracks the top Activity from the game's one on, and fetches the platform config.
     */
    public void init(Activity activity) {
        topActivity = new WeakReference<>(activity);
        if (tracked != activity.getApplication()) {
            tracked = activity.getApplication();
            tracked.registerActivityLifecycleCallbacks(new ActivityLifecycle() {
                @Override
                public void onActivityResumed(Activity resumed) {
                    topActivity = new WeakReference<>(resumed);
                }
            });
        }
        Request.get().api(ApiProvider.configApi()).params(getCommonParams()).execute(ConfigModel.class, result -> {
            AlLog.v("[INIT] config: %s", result);
            if (result.success()) {
                config = result.data();
            }
        });
    }

    public Activity getTopActivity() {
        return topActivity.get();
    }

    public ConfigModel getConfig() {
        return config;
    }

    public FabController getFabController() {
        return FabController.getInstance();
    }

    public UserProvider getUserProvider() {
        return userProvider;
    }

    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * The params that go with every platform request; a new map each call, for the caller to add
     * to.
     */
    public HashMap<String, String> getCommonParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("gid", TheeOperate.getOptions().getGameId());
        params.put("package", App.packageName());
        params.put("sdk_version", SDK_VERSION);
        params.put("device_model", getDeviceModel());
        params.put("uid", userProvider.getLoginEntity().getUid());
        return params;
    }

    public void removeObserver(Observer observer) {
        deleteObserver(observer);
    }

    public void notifyLoginStatus(UserProvider.LoginStatus status) {
        setChanged();
        notifyObservers(status);
    }
}
