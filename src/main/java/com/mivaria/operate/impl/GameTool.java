package com.mivaria.operate.impl;

import android.content.Context;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.impl.clicker.ClickerController;
import com.mivaria.operate.impl.provider.GameToolConf;
import com.mivaria.operate.impl.provider.ImplApiProvider;
import com.mivaria.operate.impl.provider.ImplOpeProvider;
import com.mivaria.operate.impl.speedup.Speedup;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.network.Request;

import java.util.Observable;
import java.util.Observer;

/**
 * The game tools of the impl. They follow the player: a login loads the player's tool config and
 * starts the speed engine, a logout releases the speed-up and clears the tool config and the active
 * scheme.
 */
public class GameTool implements Observer {
    private static final GameTool INSTANCE = new GameTool();
    private final ConfHolder confHolder = new ConfHolder();
    private final Speedup speedup = new Speedup();
    private final ClickerController clicker = new ClickerController();
    /** Where the tools push their events; set by the call that put the speed-up ball up. */
    OperateImplNative implNative;

    public static GameTool getInstance() {
        return INSTANCE;
    }

    public ConfHolder getConfHolder() {
        return confHolder;
    }

    public Speedup getSpeedupController() {
        return speedup;
    }

    public ClickerController clicker() {
        return clicker;
    }

    public OperateImplNative getImplNative() {
        return implNative;
    }

    @Override
    public void update(Observable observable, Object status) {
        if (status == UserProvider.LoginStatus.onLogout) {
            speedup.release(OperateProvider.getInstance().getTopActivity());
            confHolder.conf = null;
            clicker.schemeHolder().setScheme(null);
            return;
        }
        Request.get().api(ImplApiProvider.toolConfigApi()).params(ImplOpeProvider.getInstance().getCommonParams())
                .execute(GameToolConf.class, result -> {
                    if (result.success()) {
                        confHolder.conf = result.data();
                        Context context = AlContext.appContext();
                        if (speedup.isSupportedAbi(context)) {
                            speedup.initEngine(context);
                        }
                    }
                });
    }

    /**
     * Holds the player's tool config: null until it has loaded.
     */
    public static class ConfHolder {
        private volatile GameToolConf conf;

        public GameToolConf getConf() {
            return conf;
        }
    }
}
