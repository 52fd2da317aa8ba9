package com.mivaria.operate.extension.fab;

import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Pair;

import com.mivaria.operate.support.AlContext;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the registered observers when the screen turns or changes size (configuration changes of
 * the application).
 */
class AssistLifeCycleManger {
    private static final List<OnScreenChangedObserver> observers = new CopyOnWriteArrayList<>();
    private static ComponentCallbacks callbacks;

    static synchronized void register(OnScreenChangedObserver observer) {
        observers.add(observer);
        if (callbacks == null) {
            Context context = AlContext.appContext();
            callbacks = new ComponentCallbacks() {
                @Override
                public void onConfigurationChanged(Configuration config) {
                    Pair<Integer, Integer> wh = LayoutParamUtils.screenSize(context);
                    for (OnScreenChangedObserver o : observers) {
                        o.onScreenChanged(context, config.orientation == Configuration.ORIENTATION_LANDSCAPE);
                        o.onScreenSizeChanged(wh.first, wh.second);
                    }
                }

                @Override
                public void onLowMemory() {
                }
            };
            context.registerComponentCallbacks(callbacks);
        }
    }

    static void unregister(OnScreenChangedObserver observer) {
        observers.remove(observer);
    }

    interface OnScreenChangedObserver {
        void onScreenChanged(Context context, boolean isLandscape);

        void onScreenSizeChanged(int width, int height);
    }
}
