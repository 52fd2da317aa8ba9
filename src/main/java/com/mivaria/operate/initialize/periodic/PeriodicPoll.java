package com.mivaria.operate.initialize.periodic;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.provider.ApiProvider;
import com.mivaria.operate.provider.OperateProvider;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlLog;
import com.mivaria.operate.support.network.Request;
import com.mivaria.operate.support.network.toolbox.JSONModel;

import org.json.JSONObject;

import java.util.Observable;
import java.util.Observer;

/**
 * Asks the platform about the logged-in player once a minute, from the login on until the logout;
 * an answer carrying a kick-off shows KickoffDialog.
 */
public class PeriodicPoll implements Observer, Runnable {
    public static final long INTERVAL = 60_000L;
    private static PeriodicPoll instance;

    public static synchronized void start() {
        if (instance == null) {
            instance = new PeriodicPoll();
            OperateProvider.getInstance().addObserver(instance);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        AlContext.mainHandler.removeCallbacks(this);
        if (arg == UserProvider.LoginStatus.onLogin) {
            AlContext.mainHandler.post(this);
        }
    }

    @Override
    public void run() {
        Request.get().api(ApiProvider.pollApi()).params(OperateProvider.getInstance().getCommonParams())
                .params("access_token", OperateProvider.getInstance().getUserProvider().getLoginEntity().getToken())
                .execute(JSONModel.class, result -> {
                    AlLog.v("[POLL] %s", result);
                    JSONObject kickoff = result.success() ? result.data().json().optJSONObject("kickoff") : null;
                    if (kickoff != null) {
                        KickoffDialog.show(kickoff);
                    }
                });
        AlContext.mainHandler.postDelayed(this, INTERVAL);
    }
}
