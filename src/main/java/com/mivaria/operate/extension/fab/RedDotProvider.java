package com.mivaria.operate.extension.fab;

import android.app.Activity;

import com.mivaria.operate.support.AlChecker;

/**
 * The ball's red dot: shown while a key (the news it marks) is set, cleared by an empty key.
 */
public class RedDotProvider {
    private static final RedDotProvider INSTANCE = new RedDotProvider();

    public volatile String key = "";

    public static RedDotProvider getInstance() {
        return INSTANCE;
    }

    public void reset() {
        key = "";
    }

    public void setRedDot(String key) {
        this.key = key == null ? "" : key;
    }

    /**
     * Takes a ball click over, so no user center is built: when there is no live game activity to
     * open it on.
     */
    public boolean intercept(Activity activity) {
        return !AlChecker.isActivityValid(activity);
    }
}
