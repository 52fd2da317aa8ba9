/*
 * Small helpers for activities and windows: starting an activity without throwing, showing short
 * toasts, enabling hardware acceleration and hiding navigation in immersive mode.
 */
package com.mivaria.operate.support;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class ActivityExt {

    public static void start(Activity activity, Intent intent) {
        // A missing target throws ActivityNotFoundException, a RuntimeException, which is logged
        // with the intent instead of reaching the caller.
        try {
            activity.startActivity(intent);
        } catch (RuntimeException e) {
            AlLog.e(e, "start activity failed: %s", intent);
        }
    }

    public static void toast(int stringRes) {
        // Uses the application context, so no activity is needed. stringRes must be a string
        // resource id.
        Toast.makeText(AlContext.appContext(), stringRes, Toast.LENGTH_SHORT).show();
    }

    public static void enableHardwareAcceleration(Window window) {
        // Passing the same value as both flags and mask turns on only that one flag.
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
    }

    public static void hideVirtualNavigation(Window window) {
        // Sticky immersive mode: the bars reappear on a swipe and then hide again. The layout
        // flags keep the content from resizing as the bars come and go.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
}
