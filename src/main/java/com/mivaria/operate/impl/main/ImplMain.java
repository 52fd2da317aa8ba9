/*
 * Bridges the host's trial-play intercept: intercept keeps the host's callback in a static field
 * and shows the dialog, and onInterceptFinished later hands that callback one result and clears
 * it.
 */
package com.mivaria.operate.impl.main;

import android.app.Activity;

import com.mivaria.operate.api.IOperate;
import com.mivaria.operate.impl.intercept.TrialPlayInterceptController;
import com.mivaria.operate.impl.intercept.TrialPlayInterceptModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The impl's side of the host's trial-play intercept: shows it and tells the host when it is over.
 */
public class ImplMain {
    public static final String API_TRIAL_PLAY_INTERCEPT = "trialPlayIntercept";
    /**
     * Holds one callback at a time: a second intercept before the first finishes replaces it, so
     * only the latest caller hears the end.
     */
    private static IOperate.Callback interceptCallback;

    public static void intercept(Activity activity, JSONObject args, IOperate.Callback callback) {
        interceptCallback = callback;
        TrialPlayInterceptController.show(activity, new TrialPlayInterceptModel(args));
    }

    /**
     * The intercept's dialog has closed itself: the host's callback hears it once.
     */
    public static void onInterceptFinished() {
        IOperate.Callback callback = interceptCallback;
        // Cleared before the call, so a repeated finish, or one with no intercept pending, does
        // nothing.
        interceptCallback = null;
        if (callback != null) {
            try {
                callback.onResult(new JSONObject().put("methodName", "onInterceptFinished"));
            } catch (JSONException ignore) {
            }
        }
    }
}
