/*
 * Observes login status as a singleton: every update tears down the current model, and a login
 * then builds a fresh one. Scheduling uses the main handler with this object as the runnable, so
 * removeCallbacks cancels the pending heartbeat before another is posted.
 */
package com.mivaria.operate.anti;

import com.mivaria.operate.account.userinfo.UserProvider;
import com.mivaria.operate.support.AlContext;

import java.util.Observable;
import java.util.Observer;

/**
 * Runs anti-addiction for the logged-in player: on login it creates the AntiModel of the SDK's
 * presenter and refreshes it, then sends a heartbeat at the interval each answer gives (seconds),
 * rescheduled when the answer to the heartbeat before arrives; logout stops it and takes its tips away.
 */
public class AntiHeartbeat implements Observer, Runnable {
    public static final AntiHeartbeat INSTANCE = new AntiHeartbeat();

    AntiModel model;

    @Override
    public void update(Observable observable, Object status) {
        // Cancelling first stops a pending run from firing against a model that is about to be
        // dropped.
        AlContext.mainHandler.removeCallbacks(this);
        if (model != null) {
            model.listener = null;
            model.clearBubble();
            model.presenter.dismissTip();
            model.presenter.reset();
        }
        model = null;
        if (status == UserProvider.LoginStatus.onLogin) {
            model = new AntiPresenter().model;
            model.refreshAndListen(result -> schedule());
        }
    }

    @Override
    public void run() {
        model.listener = result -> schedule();
        model.heartbeat(model.getDuration());
        // Scheduled right after sending as well as when the answer arrives; each schedule first
        // removes the pending run, so only one is ever queued.
        schedule();
    }

    private void schedule() {
        AlContext.mainHandler.removeCallbacks(this);
        // A duration of 0 or less stops the heartbeat; a duration of 30 posts the next run 30000
        // ms later.
        if (model.getDuration() > 0) {
            AlContext.mainHandler.postDelayed(this, model.getDuration() * 1000L);
        }
    }
}
