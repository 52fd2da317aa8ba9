/*
 * Keeps one process-wide instance holding the player, the current config and a weak reference to
 * the top Activity, and serves as the Observable that login changes pass through. init must run
 * first: it points at the game's Activity, hooks the application's lifecycle so each resumed
 * Activity becomes the top one, and swaps in the fetched config on success. getCommonParams reads
 * the game id, package, versions, device and the player's uid on each call, so requests carry the
 * current login.
 */
package com.mivaria.operate.provider;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.api.TheeOperate;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlListener;
import com.mivaria.operate.extension.fab.FabController;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.App;
import com.mivaria.operate.support.Device;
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
    /** The app's manifest meta-data naming the game's distribution channel. */
    public static final String CHANNEL_META = "thee_channel";
    /**
     * Created eagerly, so getInstance needs no locking.
     */
    private static final OperateProvider INSTANCE = new OperateProvider();

    private final UserProvider userProvider = new UserProvider();
    /**
     * volatile because init's callback replaces it while other code reads it. Until a fetch
     * succeeds it holds all defaults.
     */
    private volatile ConfigModel config = new ConfigModel();
    /**
     * Weak, so the provider never keeps a destroyed Activity alive; get returns null once the
     * Activity is collected.
     */
    private WeakReference<Activity> topActivity = new WeakReference<>(null);
    private Application tracked;

    public static OperateProvider getInstance() {
        return INSTANCE;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    /**
     * Tracks the top Activity from the game's one on, and fetches the platform config, then tells
     * onConfig.
     */
    public void init(Activity activity, AlListener<ConfigModel> onConfig) {
        topActivity = new WeakReference<>(activity);
        // Registering only when the Application changes keeps repeated init calls from stacking
        // callbacks.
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
            // A failed fetch keeps the previous config, but onConfig hears the result either way.
            if (result.success()) {
                config = result.data();
            }
            onConfig.onFinished(result);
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
     * True on a runtime the platform tells apart from Android's: HarmonyOS NEXT.
     */
    public boolean isSpecialRuntime() {
        return Device.isOhNext();
    }

    /**
     * The game's distribution channel, from its manifest's meta-data; empty when it names none.
     */
    public String getChannel() {
        try {
            Bundle meta = AlContext.appContext().getPackageManager()
                    .getApplicationInfo(App.packageName(), PackageManager.GET_META_DATA).metaData;
            // A missing meta-data bundle or key gives an empty string, as does a package the
            // system can't find.
            return meta == null ? "" : meta.getString(CHANNEL_META, "");
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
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
        // uid comes from the current login entity, so after a login change the next call carries
        // the new one.
        params.put("uid", userProvider.getLoginEntity().getUid());
        return params;
    }

    public Environment getEnvironment() {
        return new Environment();
    }

    /**
     * Where the SDK runs: the client that platform requests come from.
     */
    public class Environment {
        public ClientInfo getClientInfo() {
            return new ClientInfo();
        }
    }

    public class ClientInfo {
        /** The system, its version, the device and the SDK, as "android/15/Pixel/1.0.0". */
        public String toClientString() {
            return "android/" + Build.VERSION.RELEASE + "/" + getDeviceModel() + "/" + SDK_VERSION;
        }
    }

    public void removeObserver(Observer observer) {
        deleteObserver(observer);
    }

    /**
     * setChanged must come first; without it, notifyObservers tells no one.
     */
    public void notifyLoginStatus(UserProvider.LoginStatus status) {
        setChanged();
        notifyObservers(status);
    }
}
