/*
 * Process-wide singleton holding the current login's client and listener. BaseLoginDialog sets it
 * before a one-key login starts, and the result path reads it later; each set replaces both.
 */
package com.mivaria.operate.account.onekey.main;

import com.mivaria.operate.account.onekey.api.Client;
import com.mivaria.operate.account.onekey.api.OnLoginFinishedListener;
import com.mivaria.operate.support.AlContext;
import com.mivaria.operate.support.AlResult;

/**
 * The login in progress: the client it is for and the listener told how it ends.
 */
public class LoginContext {
    private static final LoginContext INSTANCE = new LoginContext();
    /**
     * Volatile, so a set is visible to reads from any thread.
     */
    private volatile Client client;
    private volatile OnLoginFinishedListener listener;

    public static LoginContext get() {
        return INSTANCE;
    }

    public void set(Client client, OnLoginFinishedListener listener) {
        this.client = client;
        this.listener = listener;
    }

    public Client client() {
        return client;
    }

    public OnLoginFinishedListener loginFinishedListener() {
        return listener;
    }

    /**
     * Tells the listener, on the main thread, that the login failed.
     */
    public static void notifyFailure(OnLoginFinishedListener listener, int code, String message) {
        if (listener != null) {
            // A null listener is skipped; a failure reaches the listener only through a post to
            // the main handler, never synchronously.
            AlContext.mainHandler.post(() -> listener.onLoginFinished(new AlResult<>(code, false, message)));
        }
    }
}
