/*
 * Wraps WindowManager add and remove so that a refused call is logged rather than thrown.
 */
package com.mivaria.operate.support.component;

import android.view.View;
import android.view.WindowManager;

import com.mivaria.operate.support.AlLog;

/**
 * Adds and removes window views, logging what the window manager refuses.
 */
public class WindowHelper {

    public static void addView(WindowManager wm, View view, WindowManager.LayoutParams params) {
        try {
            // For example, a BadTokenException for a window that is gone is caught here. The
            // caller is not told whether the view was added.
            wm.addView(view, params);
        } catch (RuntimeException e) {
            AlLog.e(e, "[WINDOW] add view failed");
        }
    }

    public static void removeView(WindowManager wm, View view) {
        try {
            // Removing a view that is not attached throws IllegalArgumentException, which is
            // caught here.
            wm.removeView(view);
        } catch (RuntimeException e) {
            AlLog.e(e, "[WINDOW] remove view failed");
        }
    }
}
