/*
 * Holds SDK-wide state that init sets once: the application context and the game's options. Every
 * other helper reads appContext, so init must run before any of them. mainHandler and the executor
 * exist from class load, independent of init.
 */
package com.mivaria.operate.support;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import com.mivaria.operate.api.TheeOptions;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * SDK-wide context: the application, the game's options, a background executor and the main
 * thread's handler.
 */
public class AlContext {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A cached pool creates threads on demand and reuses idle ones. It has no upper bound.
     */
    private static final Executor EXECUTOR = Executors.newCachedThreadPool();
    private static Context appContext;
    private static TheeOptions options;

    public static void init(Context context, TheeOptions theeOptions) {
        // Keeps only the application context, so an activity passed in is not held.
        appContext = context.getApplicationContext();
        options = theeOptions;
    }

    public static Context appContext() {
        return appContext;
    }

    public static TheeOptions options() {
        return options;
    }

    public static Executor executor() {
        return EXECUTOR;
    }

    public static View inflate(int layoutRes) {
        // With a null root, the layout's own root layout params are dropped until the view is
        // attached.
        return LayoutInflater.from(appContext).inflate(layoutRes, null);
    }
}
