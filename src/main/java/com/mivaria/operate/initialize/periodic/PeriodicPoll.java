/*
 * Keeps one poller on the main handler. start registers it once as an OperateProvider observer.
 * Each login status it is told of cancels the queued poll, and only onLogin starts polling again.
 * Each run sends the common params and the login token to the poll API, acts on what the answer
 * holds, and queues itself again.
 */
package com.mivaria.operate.initialize.periodic;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.dll.DLLImplApk;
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
 * an answer carrying a kick-off shows KickoffDialog, one carrying the end of the trial play has the
 * impl show its intercept dialog.
 */
public class PeriodicPoll implements Observer, Runnable {
    public static final long INTERVAL = 60_000L;
    private static PeriodicPoll instance;

    /**
     * Synchronized together with the null check, so two callers can't register two pollers.
     */
    public static synchronized void start() {
        if (instance == null) {
            instance = new PeriodicPoll();
            OperateProvider.getInstance().addObserver(instance);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Removing first keeps at most one poll queued, so a repeated login doesn't double the
        // pace and a logout ends the loop.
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
                    // A failed request is read as an empty answer, so neither branch below acts.
                    // Kickoff and intercept are checked separately, and both can act on one
                    // answer.
                    JSONObject answer = result.success() ? result.data().json() : new JSONObject();
                    if (answer.optJSONObject("kickoff") != null) {
                        KickoffDialog.show(answer.optJSONObject("kickoff"));
                    }
                    if (answer.optJSONObject("trial_play_intercept") != null) {
                        DLLImplApk.singleton().invoke(OperateProvider.getInstance().getTopActivity(), "trialPlayIntercept",
                                answer.optJSONObject("trial_play_intercept"), null);
                    }
                });
        // Queued again whatever the answer, INTERVAL milliseconds later; 60_000 ms is one minute.
        AlContext.mainHandler.postDelayed(this, INTERVAL);
    }
}
